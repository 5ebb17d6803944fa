/*
 * Builds and runs the SQL behind admin order listing, counting and statistics. resolve validates
 * the date range and, when a username is given, returns a copy carrying that customer's id.
 * selectIds, count and stats each take a query and do not resolve it themselves. All three get
 * their WHERE clause from SqlFilter, which records each condition together with its named bind
 * values, and bind then applies those values to the DatabaseClient spec. Only fixed fragments and
 * whitelisted column names are concatenated into the SQL; every value is bound by name.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Sort;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderStatsResponse;
import run.halo.app.ecommerce.repository.CustomerRepository;

/**
 * Package-private Spring component; Lombok generates the constructor that injects the two final
 * fields.
 */
@Component
@RequiredArgsConstructor
final class AdminOrderQueries {
    // Allowed sort properties mapped to their column names.
    private static final Map<String, String> SORTABLE_COLUMNS = Map.ofEntries(
        Map.entry("id", "id"),
        Map.entry("orderCode", "order_code"),
        Map.entry("customerId", "customer_id"),
        Map.entry("salesChannelId", "sales_channel_id"),
        Map.entry("totalAmount", "total_amount"),
        Map.entry("subtotalAmount", "subtotal_amount"),
        Map.entry("discountAmount", "discount_amount"),
        Map.entry("shippingAmount", "shipping_amount"),
        Map.entry("payableAmount", "payable_amount"),
        Map.entry("paidAmount", "paid_amount"),
        Map.entry("status", "status"),
        Map.entry("paymentStatus", "payment_status"),
        Map.entry("fulfillmentStatus", "fulfillment_status"),
        Map.entry("refundStatus", "refund_status"),
        Map.entry("paidAt", "paid_at"),
        Map.entry("fulfilledAt", "fulfilled_at"),
        Map.entry("confirmAt", "confirm_at"),
        Map.entry("expireAt", "expire_at"),
        Map.entry("deletedAt", "deleted_at"),
        Map.entry("createdAt", "created_at"),
        Map.entry("updatedAt", "updated_at")
    );

    private final DatabaseClient databaseClient;
    /**
     * Used only by resolve, to turn a username into a customer id.
     */
    private final CustomerRepository customerRepository;

    /**
     * Validation runs inside defer, so a bad date range becomes an error signal on subscription
     * rather than a throw at call time. With a username, the found customer's id replaces any
     * customerId in a rebuilt copy. If findByUserId completes empty, so does the result. Any field
     * added to AdminOrderQuery must also be copied here, or it is dropped whenever username is
     * set.
     */
    Mono<AdminOrderQuery> resolve(AdminOrderQuery sourceQuery) {
        return Mono.defer(() -> {
            validateDateRange(sourceQuery);
            if (!StringUtils.hasText(sourceQuery.username())) {
                return Mono.just(sourceQuery);
            }
            return customerRepository.findByUserId(sourceQuery.username())
                .map(customer -> AdminOrderQuery.builder()
                    .keyword(sourceQuery.keyword())
                    .customerId(customer.getId())
                    .orderCode(sourceQuery.orderCode())
                    .statuses(sourceQuery.statuses())
                    .paymentStatuses(sourceQuery.paymentStatuses())
                    .fulfillmentStatuses(sourceQuery.fulfillmentStatuses())
                    .refundStatuses(sourceQuery.refundStatuses())
                    .startDate(sourceQuery.startDate())
                    .endDate(sourceQuery.endDate())
                    .productId(sourceQuery.productId())
                    .productTypes(sourceQuery.productTypes())
                    .username(sourceQuery.username())
                    .build());
        });
    }

    /**
     * Returns one page of matching order ids, optionally narrowed to the given ids. For example,
     * size 20 with offset 40 gives rows 41 to 60. Without a sort, row order is left to the
     * database. The SQL is built eagerly, so an invalid sort throws from this call itself rather
     * than from the returned Mono.
     */
    Mono<List<Long>> selectIds(AdminOrderQuery query, @Nullable Collection<Long> ids,
                               Sort sort, int size, long offset) {
        var filter = SqlFilter.of(query, ids);
        var sql = "SELECT o.id FROM orders o WHERE " + filter.whereClause()
            + orderBy(sort) + " LIMIT :limit OFFSET :offset";
        var spec = bind(databaseClient.sql(sql), filter.parameters())
            .bind("limit", size)
            .bind("offset", offset);
        // collectList yields an empty list, not an empty Mono, when nothing matches.
        return spec.map((row, metadata) -> row.get("id", Long.class)).all().collectList();
    }

    /**
     * Uses the same filter as selectIds but with no id restriction, sort or paging, so it gives
     * the total behind a page.
     */
    Mono<Long> count(AdminOrderQuery query) {
        var filter = SqlFilter.of(query, null);
        var sql = "SELECT COUNT(*) AS total FROM orders o WHERE " + filter.whereClause();
        return bind(databaseClient.sql(sql), filter.parameters())
            .map((row, metadata) -> {
                // Accepting any Number keeps the result independent of the Java type the driver
                // uses for COUNT(*). A null or non-numeric total reads as 0, and a missing row
                // becomes 0 through defaultIfEmpty.
                var total = row.get("total");
                return total instanceof Number number ? number.longValue() : 0L;
            })
            .one()
            .defaultIfEmpty(0L);
    }

    /**
     * includeStatus is false, so a status filter does not narrow the breakdown. With statuses
     * [OPEN], the archived and cancelled counts are still reported under the other filters. Each
     * CASE counts rows whose status equals its literal, so other statuses add only to total. An
     * aggregate with no GROUP BY always returns exactly one row, which one() emits.
     */
    Mono<AdminOrderStatsResponse> stats(AdminOrderQuery query) {
        var filter = SqlFilter.of(query, null, false);
        var sql = "SELECT COUNT(*) AS total"
            + ", COUNT(CASE WHEN o.status = 'OPEN' THEN 1 END) AS open_count"
            + ", COUNT(CASE WHEN o.status = 'ARCHIVED' THEN 1 END) AS archived_count"
            + ", COUNT(CASE WHEN o.status = 'CANCELLED' THEN 1 END) AS cancelled_count"
            + " FROM orders o WHERE " + filter.whereClause();
        return bind(databaseClient.sql(sql), filter.parameters())
            .map((row, metadata) -> AdminOrderStatsResponse.builder()
                .total(longValue(row.get("total")))
                .open(longValue(row.get("open_count")))
                .archived(longValue(row.get("archived_count")))
                .cancelled(longValue(row.get("cancelled_count")))
                .build())
            .one();
    }

    /**
     * A null or non-numeric column reads as 0.
     */
    private static long longValue(@Nullable Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * Each bind call returns a new spec, so the result is reassigned on every step. Otherwise the
     * binding would be lost.
     */
    private static DatabaseClient.GenericExecuteSpec bind(DatabaseClient.GenericExecuteSpec spec,
                                                          Map<String, Object> parameters) {
        for (var entry : parameters.entrySet()) {
            spec = spec.bind(entry.getKey(), entry.getValue());
        }
        return spec;
    }

    /**
     * Maps the sort's orders in sequence. For example, createdAt descending then id ascending
     * gives " ORDER BY created_at DESC, id ASC". The leading space lets the result follow the
     * WHERE clause directly, and an unsorted Sort yields an empty string.
     */
    private static String orderBy(Sort sort) {
        if (sort == null || sort.isUnsorted()) {
            return "";
        }
        var orderBy = sort.stream()
            .map(order -> {
                // Any property missing from SORTABLE_COLUMNS is rejected with a
                // BadRequestException while the SQL is being built.
                var column = SORTABLE_COLUMNS.get(order.getProperty());
                if (column == null) {
                    throw new BadRequestException("problemDetail.ecommerce.order.invalidSort",
                        new Object[] {order.getProperty()},
                        "Unsupported order sort: " + order.getProperty());
                }
                return column + (order.isAscending() ? " ASC" : " DESC");
            })
            .toList();
        return " ORDER BY " + String.join(", ", orderBy);
    }

    /**
     * Either bound may be absent, and equal bounds pass. Because SqlFilter treats endDate as
     * exclusive, equal bounds simply match no orders.
     */
    private static void validateDateRange(AdminOrderQuery query) {
        var startDate = query.startDate();
        var endDate = query.endDate();
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            throw new BadRequestException("problemDetail.ecommerce.order.invalidDateRange",
                null,
                "startDate and endDate must be ISO-8601 instants, and startDate must not be "
                    + "after endDate");
        }
    }

    /**
     * Keeps conditions and parameters in step: each method that adds a placeholder to a condition
     * also puts its value under the same name. The LinkedHashMap binds values in insertion order.
     * A new instance per query keeps the numbered names from colliding.
     */
    private static final class SqlFilter {
        private final List<String> conditions = new ArrayList<>();
        private final Map<String, Object> parameters = new LinkedHashMap<>();

        static SqlFilter of(AdminOrderQuery query, @Nullable Collection<Long> ids) {
            return of(query, ids, true);
        }

        static SqlFilter of(AdminOrderQuery query, @Nullable Collection<Long> ids,
                            boolean includeStatus) {
            var filter = new SqlFilter();
            // Soft-deleted orders are always excluded. This also means the clause is never empty,
            // so WHERE is always followed by a condition.
            filter.conditions.add("o.deleted_at IS NULL");
            if (StringUtils.hasText(query.keyword())) {
                filter.conditions.add("o.order_code LIKE :keyword");
                // Prefix match on the order code: keyword SO12 binds SO12% and matches SO123.
                filter.parameters.put("keyword", query.keyword() + "%");
            }
            if (StringUtils.hasText(query.orderCode())) {
                filter.conditions.add("o.order_code = :orderCode");
                filter.parameters.put("orderCode", query.orderCode());
            }
            if (query.customerId() != null) {
                filter.conditions.add("o.customer_id = :customerId");
                filter.parameters.put("customerId", query.customerId());
            }
            // includeStatus lets stats drop only the status filter while keeping all the others.
            if (includeStatus && !CollectionUtils.isEmpty(query.statuses())) {
                filter.addIn("o.status", "status", names(query.statuses()));
            }
            if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
                filter.addIn("o.payment_status", "paymentStatus", names(query.paymentStatuses()));
            }
            if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
                filter.addIn("o.fulfillment_status", "fulfillmentStatus",
                    names(query.fulfillmentStatuses()));
            }
            if (!CollectionUtils.isEmpty(query.refundStatuses())) {
                filter.addIn("o.refund_status", "refundStatus", names(query.refundStatuses()));
            }
            // startDate is inclusive and endDate is exclusive on created_at, so midnight to the
            // next midnight covers exactly one day.
            if (query.startDate() != null) {
                filter.conditions.add("o.created_at >= :startDate");
                filter.parameters.put("startDate", query.startDate());
            }
            if (query.endDate() != null) {
                filter.conditions.add("o.created_at < :endDate");
                filter.parameters.put("endDate", query.endDate());
            }
            // EXISTS matches an order once, however many of its items hold the product, so the
            // order never appears twice.
            if (query.productId() != null) {
                filter.conditions.add(
                    "EXISTS (SELECT 1 FROM order_items oi WHERE oi.order_id = o.id"
                        + " AND oi.product_id = :productId)");
                filter.parameters.put("productId", query.productId());
            }
            if (!CollectionUtils.isEmpty(query.productTypes())) {
                // inExpression is used rather than addIn because the predicate belongs inside the
                // subquery. Its bind values still go into the shared parameters map.
                var predicate = filter.inExpression("p.product_type", "productType",
                    query.productTypes().stream().map(Enum::name).toList());
                filter.conditions.add(
                    "EXISTS (SELECT 1 FROM order_items oi INNER JOIN products p"
                        + " ON p.id = oi.product_id WHERE oi.order_id = o.id AND " + predicate
                        + ")");
            }
            // A null or empty ids collection adds no restriction; it does not make the filter
            // match nothing.
            if (!CollectionUtils.isEmpty(ids)) {
                filter.addIn("o.id", "orderId", ids);
            }
            return filter;
        }

        void addIn(String column, String namePrefix, Collection<?> values) {
            conditions.add(inExpression(column, namePrefix, values));
        }

        // Binds each value as its own numbered parameter and returns the IN predicate.
        String inExpression(String column, String namePrefix, Collection<?> values) {
            // Values [PAID, REFUNDED] with prefix paymentStatus give "o.payment_status IN
            // (:paymentStatus0, :paymentStatus1)". Each call site uses its own prefix, so names
            // stay unique within one filter. Every caller checks for an empty collection first,
            // since an empty one would produce "IN ()".
            var names = new ArrayList<String>();
            var index = 0;
            for (var value : values) {
                var name = namePrefix + index++;
                names.add(":" + name);
                parameters.put(name, value);
            }
            return column + " IN (" + String.join(", ", names) + ")";
        }

        /**
         * Joins the conditions with AND. The deleted_at condition ensures there is always at least
         * one.
         */
        String whereClause() {
            return String.join(" AND ", conditions);
        }

        Map<String, Object> parameters() {
            // Returns the live map rather than a copy. Callers read it only after the filter is
            // fully built.
            return parameters;
        }

        private static List<String> names(Collection<? extends Enum<?>> values) {
            // Enums are bound as their name() strings.
            return values.stream().map(Enum::name).toList();
        }
    }
}
