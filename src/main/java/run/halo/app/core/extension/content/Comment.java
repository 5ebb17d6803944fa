package run.halo.app.core.extension.content;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A comment on a subject, such as a post; name is its id.
 */
@Data
@Table("comments")
public class Comment {
    @Id
    private String name;
    private String raw;
    private String content;
    private String owner;
    private String subjectGroup;
    private String subjectKind;
    private String subjectName;
    private Boolean approved;
    private Integer pendingReplyCount;
    private Instant creationTime;
}
