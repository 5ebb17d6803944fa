/*
 * Reactive category store; findByParentId returns only the direct children of a category, one
 * level down.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ProductCategory;

/**
 * Product categories.
 */
public interface ProductCategoryRepository extends R2dbcRepository<ProductCategory, Long> {

    Flux<ProductCategory> findByParentId(Long parentId);
}
