/*
 * Turns raw query strings into typed values for the routes. param and params drop blank values,
 * trim the rest and hand each one to a parser chosen by the caller, so absence comes back as null
 * and the caller picks the default. pageable builds on both to assemble a Spring Data Pageable
 * from page, size and sort. Every parse failure goes through one helper, which is what gives the
 * 400.
 */
package run.halo.app.infra;

import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebInputException;

/**
 * Reads query parameters for the routes; a value that does not parse is answered with 400.
 */
public final class QueryParams {

    private QueryParams() {
    }

    /**
     * Only the first value of a repeated parameter is read; an absent or blank value gives null
     * and never reaches the parser.
     */
    public static <T> @Nullable T param(ServerRequest request, String name,
                                        Function<String, T> parser) {
        return request.queryParam(name)
            .filter(StringUtils::hasText)
            .map(value -> parse(name, value, parser))
            .orElse(null);
    }

    /**
     * A repeated parameter, such as statuses=OPEN&amp;statuses=CANCELLED; null when absent.
     */
    public static <T> @Nullable List<T> params(ServerRequest request, String name,
                                               Function<String, T> parser) {
        var values = request.queryParams().getOrDefault(name, List.of()).stream()
            .filter(StringUtils::hasText)
            .map(value -> parse(name, value, parser))
            .toList();
        // Turning an empty list into null makes a parameter that is present but blank in every
        // value read the same as one that is missing.
        return values.isEmpty() ? null : values;
    }

    /**
     * page is 0-based, size defaults to 20, and each sort is property,asc or property,desc.
     */
    public static Pageable pageable(ServerRequest request) {
        var page = param(request, "page", Integer::valueOf);
        var size = param(request, "size", Integer::valueOf);
        var orders = params(request, "sort", value -> {
            // sort=title,desc gives a descending order on title and sort=title an ascending one;
            // parts after the second are ignored, and a direction other than asc or desc makes
            // fromString throw, which parse turns into a 400.
            var parts = value.split(",");
            var direction = parts.length > 1 ? Sort.Direction.fromString(parts[1])
                : Sort.Direction.ASC;
            return new Sort.Order(direction, parts[0]);
        });
        // The sort parameters keep their order, so the first one given is the primary sort key.
        return PageRequest.of(page == null ? 0 : page, size == null ? 20 : size,
            orders == null ? Sort.unsorted() : Sort.by(orders));
    }

    /**
     * Trimming lets " 5 " parse as 5; any RuntimeException from the parser, such as
     * NumberFormatException, is replaced by the 400 error, and the original exception is not
     * attached.
     */
    private static <T> T parse(String name, String value, Function<String, T> parser) {
        try {
            return parser.apply(value.trim());
        } catch (RuntimeException e) {
            throw new ServerWebInputException("Invalid query parameter " + name + ": " + value);
        }
    }
}
