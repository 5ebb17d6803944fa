/*
 * Serves console comments straight from the comments table through R2dbcEntityTemplate. The
 * private filter turns a CommentQuery into criteria that listComment and getStatusCounts share, so
 * a page, its total and the status counts are built from the same conditions. Writes are single
 * statements: create inserts after filling defaults, updateContent loads one row and updates it,
 * and removeBySubject deletes by subject.
 */
package run.halo.app.content.comment;

import static org.springframework.data.relational.core.query.Criteria.where;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Ref;

@Service
@RequiredArgsConstructor
class CommentServiceImpl implements CommentService {

    private final R2dbcEntityTemplate entityTemplate;

    @Override
    public Mono<ListResult<ListedComment>> listComment(CommentQuery commentQuery) {
        var criteria = filter(commentQuery);
        // Newest first; the name breaks ties so that pages never overlap.
        var pageQuery = Query.query(criteria)
            .sort(Sort.by(Sort.Order.desc("creationTime"), Sort.Order.asc("name")))
            .limit(commentQuery.size())
            .offset((long) commentQuery.page() * commentQuery.size());
        // The page and the unpaged total run as two queries combined by zipWith; the total counts
        // every matching row, not just this page. Example: page 2 with size 20 gives offset 40,
        // computed as long so large pages cannot overflow int.
        return entityTemplate.select(pageQuery, Comment.class)
            .map(ListedComment::new)
            .collectList()
            .zipWith(count(criteria))
            .map(tuple -> new ListResult<>(commentQuery.page(), commentQuery.size(),
                tuple.getT2(), tuple.getT1()));
    }

    @Override
    public Mono<CommentStatusCounts> getStatusCounts(CommentQuery commentQuery) {
        var criteria = filter(commentQuery);
        // Pending means not yet approved or still waiting on replies, so an approved comment with
        // pendingReplyCount 2 is counted as both approved and pending.
        var pending = where("approved").isFalse().or("pendingReplyCount").greaterThan(0);
        // Each count narrows the same filter; if the filter already asks for approved false, the
        // approved count comes out 0.
        return Mono.zip(count(criteria), count(criteria.and("approved").isTrue()),
                count(criteria.and(pending)))
            .map(counts -> new CommentStatusCounts(counts.getT1(), counts.getT2(),
                counts.getT3()));
    }

    @Override
    public Mono<Comment> create(Comment comment) {
        // Missing fields get defaults: a blank name becomes a random UUID, approved starts false
        // and the pending reply count starts at 0.
        if (!StringUtils.hasText(comment.getName())) {
            comment.setName(UUID.randomUUID().toString());
        }
        if (comment.getApproved() == null) {
            comment.setApproved(false);
        }
        if (comment.getPendingReplyCount() == null) {
            comment.setPendingReplyCount(0);
        }
        // Any creation time sent by the client is overwritten with the server clock.
        comment.setCreationTime(Instant.now());
        return entityTemplate.insert(comment);
    }

    @Override
    public Mono<Comment> updateContent(String name, CommentContentRequest commentContent) {
        // An unknown name fails with 404; otherwise only raw and content change, and the whole row
        // is written back.
        return entityTemplate.selectOne(Query.query(where("name").is(name)), Comment.class)
            .switchIfEmpty(Mono.error(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                "Comment not found: " + name)))
            .flatMap(comment -> {
                comment.setRaw(commentContent.raw());
                comment.setContent(commentContent.content());
                return entityTemplate.update(comment);
            });
    }

    @Override
    public Mono<Void> removeBySubject(Ref subjectRef) {
        // A null or blank group matches only rows whose subjectGroup is null. The deleted count is
        // dropped, so matching nothing also completes normally.
        var group = StringUtils.hasText(subjectRef.group())
            ? where("subjectGroup").is(subjectRef.group()) : where("subjectGroup").isNull();
        var subject = group.and("subjectKind").is(subjectRef.kind())
            .and("subjectName").is(subjectRef.name());
        return entityTemplate.delete(Query.query(subject), Comment.class).then();
    }

    private Mono<Long> count(Criteria criteria) {
        return entityTemplate.count(Query.query(criteria), Comment.class);
    }

    /**
     * Blank text filters and a null approved add nothing, so an empty query matches every comment;
     * keyword matches anywhere in raw, ignoring case.
     */
    private static Criteria filter(CommentQuery query) {
        var criteria = Criteria.empty();
        if (StringUtils.hasText(query.keyword())) {
            criteria = criteria.and("raw").like("%" + query.keyword() + "%").ignoreCase(true);
        }
        if (query.approved() != null) {
            criteria = criteria.and("approved").is(query.approved());
        }
        if (StringUtils.hasText(query.subjectKind())) {
            criteria = criteria.and("subjectKind").is(query.subjectKind());
        }
        if (StringUtils.hasText(query.subjectName())) {
            criteria = criteria.and("subjectName").is(query.subjectName());
        }
        return criteria;
    }
}
