package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A tag that product_tag_relations links to products.
 */
@Data
@Table("product_tags")
public class ProductTag {
    @Id
    private Long id;
    private String name;
}
