/*
 * Reactive image store; the finder returns the images of many products in one query, sorted by
 * sortOrder across the whole result rather than per product.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ProductImage;

/**
 * Product images.
 */
public interface ProductImageRepository extends R2dbcRepository<ProductImage, Long> {

    Flux<ProductImage> findByProductIdInOrderBySortOrderAsc(Collection<Long> productIds);
}
