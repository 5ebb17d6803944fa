package run.halo.app.content.comment;

import run.halo.app.core.extension.content.Comment;

/**
 * A comment as the console lists it.
 */
public record ListedComment(Comment comment) {
}
