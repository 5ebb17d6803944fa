package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;

/**
 * An order with its items.
 */
public record AdminOrderResponse(Order order, List<OrderItem> items) {
}
