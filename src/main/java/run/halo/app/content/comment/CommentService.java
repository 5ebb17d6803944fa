package run.halo.app.content.comment;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Ref;

/**
 * Service interface for comments.
 */
public interface CommentService {

    /**
     * Lists comments matching the query.
     *
     * @param commentQuery comment query
     * @return a list of comments
     */
    Mono<ListResult<ListedComment>> listComment(CommentQuery commentQuery);

    /**
     * Gets status counts for the provided comment filters.
     *
     * @param commentQuery comment query
     * @return comment status counts
     */
    Mono<CommentStatusCounts> getStatusCounts(CommentQuery commentQuery);

    /**
     * Creates a comment.
     *
     * @param comment comment detail
     * @return created comment
     */
    Mono<Comment> create(Comment comment);

    /**
     * Updates comment content.
     *
     * @param name comment name
     * @param commentContent comment content request body
     * @return updated comment
     */
    Mono<Comment> updateContent(String name, CommentContentRequest commentContent);

    /**
     * Removes comments for a given subject.
     *
     * @param subjectRef subject ref
     * @return completion signal
     */
    Mono<Void> removeBySubject(Ref subjectRef);
}
