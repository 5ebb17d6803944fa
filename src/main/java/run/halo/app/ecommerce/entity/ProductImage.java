package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An image of a product, shown in sortOrder.
 */
@Data
@Table("product_images")
public class ProductImage {
    @Id
    private Long id;
    private Long productId;
    private String url;
    private Integer sortOrder;
}
