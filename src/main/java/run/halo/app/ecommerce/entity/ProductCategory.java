package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A product category; parentId is null for a top-level one.
 */
@Data
@Table("product_categories")
public class ProductCategory {
    @Id
    private Long id;
    private Long parentId;
    private String name;
}
