package run.halo.app.ecommerce.model;

import lombok.Builder;

/**
 * Product counts by status.
 *
 * @param total total products
 * @param published published products
 * @param draft draft products
 * @param archived archived products
 */
@Builder
public record ProductStatsResponse(
    long total,
    long published,
    long draft,
    long archived
) {
}
