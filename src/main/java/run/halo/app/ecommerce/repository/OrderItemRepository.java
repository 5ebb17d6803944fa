/*
 * Reactive order line store; findByOrderIdIn fetches the lines of many orders in one query, with
 * no sort applied.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.OrderItem;

/**
 * Order items.
 */
public interface OrderItemRepository extends R2dbcRepository<OrderItem, Long> {

    Flux<OrderItem> findByOrderIdIn(Collection<Long> orderIds);
}
