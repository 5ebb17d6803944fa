package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A customer; userId is the username of its account.
 */
@Data
@Table("customers")
public class Customer {
    @Id
    private Long id;
    private String userId;
}
