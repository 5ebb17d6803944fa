package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

/**
 * The line that a plan of a subscription product would add to an order.
 */
public record AdminSubscriptionLineResponse(
    Long productId,
    String productTitle,
    String planCode,
    String planName,
    BigDecimal price
) {
}
