/*
 * Reactive variant store: findByProductIdIn loads the variants of many products at once, and
 * findByProductIdAndCode finds one variant, such as a subscription plan, by its code within one
 * product.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * Product variants.
 */
public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {

    Flux<ProductVariant> findByProductIdIn(Collection<Long> productIds);

    Mono<ProductVariant> findByProductIdAndCode(Long productId, String code);
}
