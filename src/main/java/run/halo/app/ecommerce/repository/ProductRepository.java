package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.Product;

/**
 * Products.
 */
public interface ProductRepository extends R2dbcRepository<Product, Long> {
}
