package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A sellable variant of a product; on a subscription product it is a plan, and its code is the
 * plan code.
 */
@Data
@Table("product_variants")
public class ProductVariant {
    @Id
    private Long id;
    private Long productId;
    private String code;
    private String name;
    private BigDecimal price;
}
