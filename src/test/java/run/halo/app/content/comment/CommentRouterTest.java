/*
 * Drives the console comment routes through a WebTestClient bound to the full application context,
 * backed by an in-memory H2 database. All tests share that one database, so each uses its own
 * subject names and asserts only on those. Comments are created through the same POST route, and
 * the generated name returned by it is what the update test addresses.
 */
package run.halo.app.content.comment;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close, so rows from one
 * test stay visible to the next; this is why subject names are unique per test.
 */
@SpringBootTest(properties = "spring.r2dbc.url=r2dbc:h2:mem:///comments"
    + "?options=DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE")
class CommentRouterTest {

    private static final String COMMENTS = "/apis/console/comments";

    @Autowired
    ApplicationContext context;

    WebTestClient client;

    @BeforeEach
    void setUp() {
        // With the default per-method lifecycle a fresh test instance and client are built before
        // every test.
        client = WebTestClient.bindToApplicationContext(context).build();
    }

    @Test
    void createdCommentsAreListedNewestFirst() {
        create("listed", "First Comment", true, 0);
        // This comment is posted without approved or content fields, checking that the route still
        // answers with a generated name.
        client.post().uri(COMMENTS)
            .bodyValue(Map.of("raw", "second comment", "subjectKind", "Post",
                "subjectName", "listed"))
            .exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.name").isNotEmpty();
        create("other", "other comment", true, 0);
        // keyword=COMMENT matches both "First Comment" and "second comment", so the match must
        // ignore case; size=1 returns one item while total still counts both, and that item is the
        // newer one.
        client.get().uri(COMMENTS + "?subjectKind=Post&subjectName=listed&keyword=COMMENT&size=1")
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[0].comment.raw").isEqualTo("second comment");
        // The comment posted without an approved field is not counted as approved, so only "First
        // Comment" remains.
        client.get().uri(COMMENTS + "?subjectName=listed&approved=true").exchange()
            .expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].comment.raw").isEqualTo("First Comment");
    }

    @Test
    void pendingMeansNotApprovedOrWithPendingReplies() {
        create("counted", "approved", true, 0);
        create("counted", "waiting", false, 0);
        create("counted", "replied to", true, 2);
        // Pending counts "waiting" (not approved) and "replied to" (approved but with 2 pending
        // replies); "approved" is neither, giving all 3, approved 2, pending 2.
        client.get().uri(COMMENTS + "/status-counts?subjectName=counted").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.all").isEqualTo(3)
            .jsonPath("$.approved").isEqualTo(2)
            .jsonPath("$.pending").isEqualTo(2);
    }

    @Test
    void updateContentChangesRawAndContent() {
        var name = create("edited", "typo", true, 0);
        client.put().uri(COMMENTS + "/" + name + "/content")
            .bodyValue(Map.of("raw", "fixed", "content", "<p>fixed</p>"))
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.raw").isEqualTo("fixed")
            .jsonPath("$.content").isEqualTo("<p>fixed</p>");
        // An unknown name must give 404 rather than creating a comment.
        client.put().uri(COMMENTS + "/unknown/content")
            .bodyValue(Map.of("raw", "x", "content", "x"))
            .exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void removeBySubjectLeavesOtherSubjects() {
        create("removed", "gone", true, 0);
        create("kept", "stays", true, 0);
        // Deletion takes the subject as group, kind and name parameters, unlike the
        // subject-prefixed names used by the list and count routes.
        client.delete().uri(COMMENTS + "?group=content&kind=Post&name=removed").exchange()
            .expectStatus().isNoContent();
        client.get().uri(COMMENTS + "/status-counts?subjectKind=Post&subjectName=removed")
            .exchange().expectBody().jsonPath("$.all").isEqualTo(0);
        client.get().uri(COMMENTS + "/status-counts?subjectKind=Post&subjectName=kept")
            .exchange().expectBody().jsonPath("$.all").isEqualTo(1);
    }

    /**
     * Creates an approved or unapproved comment whose content equals its raw text and returns the
     * name the server assigned.
     */
    private String create(String subjectName, String raw, boolean approved, int pendingReplies) {
        var comment = Map.of("raw", raw, "content", raw, "subjectGroup", "content",
            "subjectKind", "Post", "subjectName", subjectName, "approved", approved,
            "pendingReplyCount", pendingReplies);
        return client.post().uri(COMMENTS).bodyValue(comment).exchange()
            .expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody().get("name").toString();
    }
}
