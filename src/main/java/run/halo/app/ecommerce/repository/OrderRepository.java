package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.Order;

/**
 * Orders; a deleted one stays, with deletedAt set.
 */
public interface OrderRepository extends R2dbcRepository<Order, Long> {
}
