package run.halo.app.content.comment;

import org.jspecify.annotations.Nullable;

/**
 * Comment filters, each optional, and the 0-based page to list.
 */
public record CommentQuery(
    @Nullable String keyword,
    @Nullable Boolean approved,
    @Nullable String subjectKind,
    @Nullable String subjectName,
    int page,
    int size
) {
}
