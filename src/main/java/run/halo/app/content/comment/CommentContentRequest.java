package run.halo.app.content.comment;

/**
 * The new content of a comment: the raw text and its rendered form.
 */
public record CommentContentRequest(String raw, String content) {
}
