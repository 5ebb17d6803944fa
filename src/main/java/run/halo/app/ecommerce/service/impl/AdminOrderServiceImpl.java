/*
 * Lists and counts orders through AdminOrderQueries, and reads and changes single orders through
 * the repositories. A soft-deleted order, one with deletedAt set, is treated as absent.
 */
package run.halo.app.ecommerce.service.impl;

import static java.util.stream.Collectors.groupingBy;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminOrderStatsResponse;
import run.halo.app.ecommerce.model.AdminSubscriptionLineResponse;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.AdminOrderService;

@Service
@RequiredArgsConstructor
class AdminOrderServiceImpl implements AdminOrderService {

    /**
     * Runs the filtered order queries: resolve, id selection, counting and stats.
     */
    private final AdminOrderQueries orderQueries;
    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final CustomerRepository customerRepository;
    private final ProductRepository productRepository;
    private final ProductVariantRepository productVariantRepository;

    @Override
    public Mono<AdminOrderResponse> getOrderById(Long orderId) {
        // findOrder turns a missing or deleted order into 404; toResponses maps one order to
        // exactly one response, which single requires.
        return findOrder(orderId)
            .flatMap(order -> toResponses(List.of(order)).single());
    }

    /**
     * Selects only the ids of the requested page, using its sort, size and offset, then loads
     * those orders and their items and pairs them with the total from count to build the Page.
     */
    @Override
    public Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable) {
        // resolve completes empty for an unknown username, and so the page is empty.
        return orderQueries.resolve(query)
            .flatMap(resolved -> orderQueries.selectIds(resolved, null, pageable.getSort(),
                    pageable.getPageSize(), pageable.getOffset())
                .flatMap(ids -> orderRepository.findAllById(ids).collectMap(Order::getId)
                    // findAllById keeps no order, so the page takes the order of the ids.
                    .flatMapMany(orders -> toResponses(ids.stream().map(orders::get).toList()))
                    .collectList())
                .zipWith(orderQueries.count(resolved))
                .<Page<AdminOrderResponse>>map(
                    tuple -> new PageImpl<>(tuple.getT1(), pageable, tuple.getT2())))
            .defaultIfEmpty(Page.empty(pageable));
    }

    /**
     * An empty resolve, as for an unknown username, gives stats from an empty builder instead of
     * an error.
     */
    @Override
    public Mono<AdminOrderStatsResponse> getOrderStats(AdminOrderQuery query) {
        return orderQueries.resolve(query)
            .flatMap(orderQueries::stats)
            .defaultIfEmpty(AdminOrderStatsResponse.builder().build());
    }

    @Override
    public Mono<Void> markOrderAsPaid(Long orderId) {
        return updateOrder(orderId, (order, now) -> {
            // paidAmount becomes payableAmount, so the whole payable amount counts as paid, and
            // paidAt gets the same instant as updatedAt.
            order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
            order.setPaidAmount(order.getPayableAmount());
            order.setPaidAt(now);
        });
    }

    @Override
    public Mono<Void> cancelOrder(Long orderId) {
        // Only the status changes; the payment and fulfillment fields stay as they were.
        return updateOrder(orderId,
            (order, now) -> order.setStatus(Order.OrderStatus.CANCELLED));
    }

    @Override
    public Mono<Void> deleteOrder(Long orderId) {
        // Soft delete: Order::setDeletedAt fits the change shape and stores the update instant, so
        // a second delete of the same id gets 404.
        return updateOrder(orderId, Order::setDeletedAt);
    }

    @Override
    public Mono<AdminOrderResponse> createOrder(AdminOrderCreateRequest request) {
        // Validates in request order before writing anything. A null or unknown customer fails
        // with 400, and so does each item whose product is unknown or whose variant code is not
        // found under that product; the error names the failing value. concatMap keeps the items
        // in order, and the first failure stops the flow, so no order is saved.
        return Mono.justOrEmpty(request.customerId())
            .flatMap(customerRepository::findById)
            .switchIfEmpty(badRequest("customerNotFound", request.customerId(),
                "Customer not found: " + request.customerId()))
            .flatMapMany(customer -> Flux.fromIterable(request.items()))
            .concatMap(item -> Mono.justOrEmpty(item.productId())
                .flatMap(productRepository::findById)
                .switchIfEmpty(badRequest("productNotFound", item.productId(),
                    "Product not found: " + item.productId()))
                .flatMap(product -> productVariantRepository
                    .findByProductIdAndCode(product.getId(), item.variantCode()))
                .switchIfEmpty(badRequest("variantNotFound", item.variantCode(),
                    "Variant not found: " + item.variantCode()))
                .map(variant -> {
                    var orderItem = new OrderItem();
                    orderItem.setProductId(item.productId());
                    orderItem.setVariantId(variant.getId());
                    orderItem.setQuantity(item.quantity());
                    orderItem.setUnitPrice(variant.getPrice());
                    return orderItem;
                }))
            .collectList()
            .flatMap(items -> {
                // Sums unit price times quantity: items 2 × 9.50 and 1 × 3.00 give 22.00. An empty
                // item list gives 0.
                var amount = items.stream()
                    .map(item -> item.getUnitPrice()
                        .multiply(BigDecimal.valueOf(item.getQuantity())))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                var now = Instant.now();
                var order = new Order();
                // The code is SO, then epoch milliseconds, then a random number from 0 to 9999
                // padded to four digits, so 42 becomes 0042; two orders created in the same
                // millisecond differ only by that suffix.
                order.setOrderCode(String.format("SO%d%04d", now.toEpochMilli(),
                    ThreadLocalRandom.current().nextInt(10_000)));
                order.setCustomerId(request.customerId());
                // With no discount or shipping, subtotal, total and payable all equal the item
                // sum.
                order.setSubtotalAmount(amount);
                order.setTotalAmount(amount);
                order.setPayableAmount(amount);
                order.setDiscountAmount(BigDecimal.ZERO);
                order.setShippingAmount(BigDecimal.ZERO);
                order.setPaidAmount(BigDecimal.ZERO);
                order.setStatus(Order.OrderStatus.OPEN);
                order.setPaymentStatus(Order.OrderPaymentStatus.UNPAID);
                order.setFulfillmentStatus(Order.OrderFulfillmentStatus.UNFULFILLED);
                order.setRefundStatus(Order.RefundStatus.NONE);
                order.setCreatedAt(now);
                order.setUpdatedAt(now);
                // The order is saved first so that its generated id exists; each item then gets
                // that orderId before the items are saved.
                return orderRepository.save(order)
                    .flatMap(saved -> {
                        items.forEach(item -> item.setOrderId(saved.getId()));
                        return orderItemRepository.saveAll(items).collectList()
                            .map(savedItems -> new AdminOrderResponse(saved, savedItems));
                    });
            });
    }

    /**
     * Read-only preview: a null productId, an unknown product and a non-subscription product all
     * give the same 400 notSubscriptionProduct, and a plan code not found under that product gives
     * 400 planNotFound.
     */
    @Override
    public Mono<AdminSubscriptionLineResponse> previewSubscriptionLine(String planCode,
                                                                       Long productId) {
        return Mono.justOrEmpty(productId)
            .flatMap(productRepository::findById)
            .filter(product -> product.getProductType() == Product.ProductType.SUBSCRIPTION)
            .switchIfEmpty(badRequest("notSubscriptionProduct", productId,
                "Not a subscription product: " + productId))
            .flatMap(product -> productVariantRepository.findByProductIdAndCode(productId, planCode)
                .switchIfEmpty(badRequest("planNotFound", planCode, "Plan not found: " + planCode))
                .map(plan -> new AdminSubscriptionLineResponse(product.getId(), product.getTitle(),
                    plan.getCode(), plan.getName(), plan.getPrice())));
    }

    /**
     * Shared lookup: a row with deletedAt set is filtered out, so a deleted order gets the same
     * 404 as a missing one.
     */
    private Mono<Order> findOrder(Long orderId) {
        return orderRepository.findById(orderId)
            .filter(order -> order.getDeletedAt() == null)
            .switchIfEmpty(Mono.error(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                "Order not found: " + orderId)));
    }

    /**
     * Applies the change with the current time, which also becomes updatedAt, and saves.
     */
    private Mono<Void> updateOrder(Long orderId,
                                   BiConsumer<Order, Instant> change) {
        // If findOrder fails, change never runs and nothing is saved. On success the saved order
        // is dropped, leaving only completion or the error.
        return findOrder(orderId)
            .flatMap(order -> {
                var now = Instant.now();
                change.accept(order, now);
                order.setUpdatedAt(now);
                return orderRepository.save(order);
            })
            .then();
    }

    private Flux<AdminOrderResponse> toResponses(List<Order> orders) {
        // An empty list returns early, so no query runs with an empty id list.
        if (orders.isEmpty()) {
            return Flux.empty();
        }
        var ids = orders.stream().map(Order::getId).toList();
        // Loads the items of all the given orders in one query and groups them by orderId. Each
        // order keeps its input position, and an order without items gets an empty list.
        return orderItemRepository.findByOrderIdIn(ids)
            .collectList()
            .map(items -> items.stream().collect(groupingBy(OrderItem::getOrderId)))
            .flatMapIterable(itemMap -> orders.stream()
                .map(order -> new AdminOrderResponse(order,
                    itemMap.getOrDefault(order.getId(), List.of())))
                .toList());
    }

    /**
     * The detail code is the order prefix plus problem, such as
     * problemDetail.ecommerce.order.planNotFound, with argument as the only detail argument; the
     * exception is built only when the error is subscribed.
     */
    private static <T> Mono<T> badRequest(String problem, Object argument, String message) {
        return Mono.error(() -> new BadRequestException("problemDetail.ecommerce.order." + problem,
            new Object[] {argument}, message));
    }
}
