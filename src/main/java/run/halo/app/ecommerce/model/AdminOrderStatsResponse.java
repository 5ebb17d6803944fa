package run.halo.app.ecommerce.model;

import lombok.Builder;

/**
 * Order counts for the admin.
 *
 * @param total total orders
 * @param open open orders
 * @param archived archived orders
 * @param cancelled cancelled orders
 */
@Builder
public record AdminOrderStatsResponse(
    long total,
    long open,
    long archived,
    long cancelled
) {
}
