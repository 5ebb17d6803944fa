/*
 * Registers the admin order endpoints as one router bean that turns each request into an
 * AdminOrderService call. The list and stats routes parse the same filter set through query, and
 * the list route adds paging; single-order routes read a numeric id from the path. State changes
 * answer 204 with no body once the service completes. The subscription-line route only previews a
 * plan line, and a missing productId there reaches the service as null, which it answers with 400.
 */
package run.halo.app.ecommerce.router;

import static org.springframework.web.reactive.function.server.ServerResponse.noContent;
import static org.springframework.web.reactive.function.server.ServerResponse.ok;
import static run.halo.app.infra.QueryParams.pageable;
import static run.halo.app.infra.QueryParams.param;
import static run.halo.app.infra.QueryParams.params;

import java.time.Instant;
import java.util.function.Function;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.service.AdminOrderService;

/**
 * The admin order routes.
 */
@Configuration(proxyBeanMethods = false)
public class AdminOrderRouter {

    private static final String TAG = "AdminOrder";

    @Bean
    RouterFunction<ServerResponse> adminOrderRoutes(AdminOrderService orderService) {
        // Base path shared by all order routes; the subscription-line preview sits outside it.
        var orders = "/apis/ecommerce/admin/orders";
        // Each builder lambda only sets springdoc metadata, and AdminOrderQuery.buildParameters
        // documents the filter parameters for the list and stats routes.
        return SpringdocRouteBuilder.route()
            .GET(orders,
                request -> orderService.pageOrders(query(request), pageable(request))
                    .flatMap(ok()::bodyValue),
                builder -> AdminOrderQuery.buildParameters(
                    builder.operationId("ListOrders").tag(TAG)))
            .GET(orders + "/stats",
                request -> orderService.getOrderStats(query(request)).flatMap(ok()::bodyValue),
                builder -> AdminOrderQuery.buildParameters(
                    builder.operationId("GetOrderStats").tag(TAG), false))
            .GET(orders + "/{id}",
                request -> orderService.getOrderById(id(request)).flatMap(ok()::bodyValue),
                builder -> builder.operationId("GetOrder").tag(TAG))
            .POST(orders,
                request -> request.bodyToMono(AdminOrderCreateRequest.class)
                    .flatMap(orderService::createOrder)
                    .flatMap(ok()::bodyValue),
                builder -> builder.operationId("CreateOrder").tag(TAG))
            .PUT(orders + "/{id}/paid",
                request -> orderService.markOrderAsPaid(id(request)).then(noContent().build()),
                builder -> builder.operationId("MarkOrderAsPaid").tag(TAG))
            .PUT(orders + "/{id}/cancel",
                request -> orderService.cancelOrder(id(request)).then(noContent().build()),
                builder -> builder.operationId("CancelOrder").tag(TAG))
            .DELETE(orders + "/{id}",
                request -> orderService.deleteOrder(id(request)).then(noContent().build()),
                builder -> builder.operationId("DeleteOrder").tag(TAG))
            .GET("/apis/ecommerce/admin/subscription-line",
                request -> orderService.previewSubscriptionLine(
                        param(request, "planCode", Function.identity()),
                        param(request, "productId", Long::valueOf))
                    .flatMap(ok()::bodyValue),
                builder -> builder.operationId("PreviewSubscriptionLine").tag(TAG))
            .build();
    }

    /**
     * A non-numeric id such as abc makes Long.valueOf throw NumberFormatException before the
     * service is called.
     */
    private static Long id(ServerRequest request) {
        return Long.valueOf(request.pathVariable("id"));
    }

    /**
     * Every filter is optional and is converted as it is read. Enum lists need exact constant
     * names, so OPEN works while open makes valueOf throw IllegalArgumentException. Dates must be
     * ISO-8601 instants that Instant.parse accepts, such as ones ending in Z.
     */
    private static AdminOrderQuery query(ServerRequest request) {
        return AdminOrderQuery.builder()
            .keyword(param(request, "keyword", Function.identity()))
            .customerId(param(request, "customerId", Long::valueOf))
            .username(param(request, "username", Function.identity()))
            .orderCode(param(request, "orderCode", Function.identity()))
            .statuses(params(request, "statuses", Order.OrderStatus::valueOf))
            .paymentStatuses(params(request, "paymentStatuses", Order.OrderPaymentStatus::valueOf))
            .fulfillmentStatuses(
                params(request, "fulfillmentStatuses", Order.OrderFulfillmentStatus::valueOf))
            .refundStatuses(params(request, "refundStatuses", Order.RefundStatus::valueOf))
            .startDate(param(request, "startDate", Instant::parse))
            .endDate(param(request, "endDate", Instant::parse))
            .productId(param(request, "productId", Long::valueOf))
            .productTypes(params(request, "productTypes", Product.ProductType::valueOf))
            .build();
    }
}
