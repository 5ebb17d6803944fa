/*
 * Holds the filters an admin order listing accepts, and describes the matching query parameters on
 * a springdoc functional-route operation builder so the published API lists each filter. The
 * record components and the documented parameter names are the same, so a query assembled with the
 * lombok builder and the OpenAPI description stay aligned. buildParameters adds to the builder it
 * is given and returns nothing, so it has to run while that route's operation is being described.
 * The creation-time range is half-open: startDate is inclusive and endDate is exclusive, so
 * adjacent ranges can share a boundary instant without counting an order twice.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Product;

/**
 * Order list query parameters for admin API.
 */
@lombok.Builder
public record AdminOrderQuery(
    String keyword,
    Long customerId,
    @Schema(description = "Username. Resolved to customerId internally.") String username,
    @Schema(description = "Order code") String orderCode,
    @Schema(description = "Order statuses") List<Order.OrderStatus> statuses,
    @Schema(description = "Payment statuses") List<Order.OrderPaymentStatus> paymentStatuses,
    @Schema(description = "Fulfillment statuses") List<Order.OrderFulfillmentStatus>
        fulfillmentStatuses,
    @Schema(description = "Refund statuses") List<Order.RefundStatus> refundStatuses,
    @Schema(description = "Creation time lower bound (inclusive) as an ISO-8601 instant")
    Instant startDate,
    @Schema(description = "Creation time upper bound (exclusive) as an ISO-8601 instant")
    Instant endDate,
    @Schema(description = "Product ID") Long productId,
    @Schema(description = "Product types") List<Product.ProductType> productTypes) {

    /**
     * Documents every filter, order statuses included; the same as calling the two-argument form
     * with true.
     */
    public static void buildParameters(Builder builder) {
        buildParameters(builder, true);
    }

    /**
     * Registers parameters in a fixed order: the identity filters first (keyword, customerId,
     * username, orderCode), then statuses when requested, then payment, fulfillment, refund,
     * date-range and product filters. Passing false only drops statuses from the documented
     * operation; the record still has a statuses component.
     */
    public static void buildParameters(Builder builder, boolean includeStatuses) {
        // Every parameter here is optional and sent in the query string, so a request with no
        // filters at all still matches the documented operation.
        builder
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("keyword")
                .description("Keyword for searching orders. Only support order code currently.")
                .required(false)
                .implementation(String.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("customerId")
                .description("Customer ID")
                .required(false)
                .implementation(Long.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("username")
                .description("Filter orders by username. Resolved to customerId internally.")
                .required(false)
                .implementation(String.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("orderCode")
                .description("Order Code")
                .required(false)
                .implementation(String.class)
            );

        // The only conditional parameter; all the others are registered every time the method
        // runs.
        if (includeStatuses) {
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("statuses")
                .description("Order statuses")
                .required(false)
                .implementationArray(Order.OrderStatus.class)
            );
        }

        // The enum-list filters use implementationArray so the schema shows a list of enum values
        // rather than a single value. The two date parameters are typed as Instant to match the
        // record's Instant components, and their example values show the expected UTC form.
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("paymentStatuses")
                .description("Payment Status")
                .required(false)
                .implementationArray(Order.OrderPaymentStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("fulfillmentStatuses")
                .description("Fulfillment Status")
                .required(false)
                .implementationArray(Order.OrderFulfillmentStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("refundStatuses")
                .description("Refund Status")
                .required(false)
                .implementationArray(Order.RefundStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("startDate")
                .description("Creation time lower bound (inclusive) as an ISO-8601 instant,"
                    + " e.g. 2026-09-23T16:00:00Z")
                .required(false)
                .implementation(Instant.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("endDate")
                .description("Creation time upper bound (exclusive) as an ISO-8601 instant,"
                    + " e.g. 2026-09-24T16:00:00Z")
                .required(false)
                .implementation(Instant.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("productId")
                .description("Product ID")
                .required(false)
                .implementation(Long.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("productTypes")
                .description("Product types")
                .required(false)
                .implementationArray(Product.ProductType.class)
            );
    }
}
