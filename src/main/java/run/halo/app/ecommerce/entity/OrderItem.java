/*
 * One stored order line; orderId ties it to its order, and createOrder sums unitPrice times
 * quantity over the lines to get the order amounts.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One line of an order.
 */
@Data
@Table("order_items")
public class OrderItem {
    @Id
    private Long id;
    private Long orderId;
    private Long productId;
    private Long variantId;
    private Integer quantity;
    private BigDecimal unitPrice;
}
