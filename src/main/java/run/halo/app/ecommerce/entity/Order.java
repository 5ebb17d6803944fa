/*
 * Maps one row of the orders table, holding the order's money amounts as BigDecimal and four
 * separate status fields for lifecycle, payment, fulfillment and refund, with Lombok generating
 * the accessors.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An order; deletedAt marks it as deleted.
 */
@Data
@Table("orders")
public class Order {
    @Id
    private Long id;
    private String orderCode;
    private Long customerId;
    private Long salesChannelId;
    private BigDecimal totalAmount;
    private BigDecimal subtotalAmount;
    private BigDecimal discountAmount;
    private BigDecimal shippingAmount;
    /**
     * markOrderAsPaid copies this value into paidAmount.
     */
    private BigDecimal payableAmount;
    private BigDecimal paidAmount;
    private OrderStatus status;
    private OrderPaymentStatus paymentStatus;
    private OrderFulfillmentStatus fulfillmentStatus;
    private RefundStatus refundStatus;
    private Instant paidAt;
    private Instant fulfilledAt;
    private Instant confirmAt;
    private Instant expireAt;
    /**
     * Null for a live order; once it is set, the admin service answers reads and updates of the
     * order with 404.
     */
    private Instant deletedAt;
    private Instant createdAt;
    private Instant updatedAt;

    public enum OrderStatus {
        OPEN, ARCHIVED, CANCELLED
    }

    public enum OrderPaymentStatus {
        UNPAID, PAID, REFUNDED
    }

    public enum OrderFulfillmentStatus {
        UNFULFILLED, FULFILLED
    }

    public enum RefundStatus {
        NONE, REQUESTED, REFUNDED
    }
}
