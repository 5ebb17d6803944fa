/*
 * Declares the reactive admin operations on orders: fetching one or a page, computing statistics
 * under a query, marking paid, cancelling, deleting, creating, and previewing a subscription line
 * for a plan code and product. Every result is a Mono, so no work runs until it is subscribed.
 */
package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminOrderStatsResponse;
import run.halo.app.ecommerce.model.AdminSubscriptionLineResponse;

public interface AdminOrderService {

    Mono<AdminOrderResponse> getOrderById(Long orderId);

    Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable);

    Mono<AdminOrderStatsResponse> getOrderStats(AdminOrderQuery query);

    Mono<Void> markOrderAsPaid(Long orderId);

    Mono<Void> cancelOrder(Long orderId);

    Mono<Void> deleteOrder(Long orderId);

    Mono<AdminOrderResponse> createOrder(AdminOrderCreateRequest request);

    Mono<AdminSubscriptionLineResponse> previewSubscriptionLine(String planCode, Long productId);
}
