package run.halo.app.extension;

import java.util.List;

/**
 * One page of items, with the 0-based page number, the page size and the total of all pages.
 */
public record ListResult<T>(int page, int size, long total, List<T> items) {
}
