/*
 * Reactive description store; findByProductIdIn loads the descriptions of many products in one
 * query, so a batch needs no query per product.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ProductDescription;

/**
 * Product descriptions.
 */
public interface ProductDescriptionRepository extends R2dbcRepository<ProductDescription, Long> {

    Flux<ProductDescription> findByProductIdIn(Collection<Long> productIds);
}
