/*
 * Drives the admin order routes against an in-memory H2 database, seeding two products once for
 * the whole class. Each test inserts its own customer with a distinct username and filters by it,
 * so orders created by other tests do not change its totals. Orders are created through the POST
 * route; customers and products are inserted directly with the entity template, because only the
 * order behaviour is under test.
 */
package run.halo.app.ecommerce.router;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

@SpringBootTest(properties = "spring.r2dbc.url=r2dbc:h2:mem:///orders"
    + "?options=DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminOrderRouterTest {

    private static final String ORDERS = "/apis/ecommerce/admin/orders";

    @Autowired
    ApplicationContext context;

    @Autowired
    R2dbcEntityTemplate template;

    WebTestClient client;

    Long shoe;
    Long plan;

    @BeforeAll
    void seed() {
        client = WebTestClient.bindToApplicationContext(context).build();
        shoe = product(Product.ProductType.PHYSICAL, "S42", "120.00");
        plan = product(Product.ProductType.SUBSCRIPTION, "MONTHLY", "9.99");
    }

    @Test
    void createOrderPricesItsItems() {
        var customer = customer("alice");
        // Two S42 shoes at 120.00 and one MONTHLY plan at 9.99 give 2 × 120.00 + 9.99 = 249.99
        // payable, nothing paid yet, and items in request order.
        client.post().uri(ORDERS)
            .bodyValue(Map.of("customerId", customer, "items", List.of(
                Map.of("productId", shoe, "variantCode", "S42", "quantity", 2),
                Map.of("productId", plan, "variantCode", "MONTHLY", "quantity", 1))))
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.order.payableAmount").isEqualTo(249.99)
            .jsonPath("$.order.paidAmount").isEqualTo(0)
            .jsonPath("$.order.status").isEqualTo("OPEN")
            .jsonPath("$.items[0].unitPrice").isEqualTo(120.00);
        // The shoe has no variant coded NONE, so the order is refused with 400 instead of being
        // priced.
        client.post().uri(ORDERS)
            .bodyValue(Map.of("customerId", customer, "items", List.of(
                Map.of("productId", shoe, "variantCode", "NONE", "quantity", 1))))
            .exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void listResolvesTheUsernameAndChecksTheQuery() {
        var order = createOrder(customer("bob"));
        var response = client.get().uri(ORDERS + "/" + order).exchange()
            .expectBody(Map.class).returnResult().getResponseBody();
        // createdAt is read back from the detail response so the date filters can be tested at the
        // order's exact timestamp.
        var createdAt = ((Map<?, ?>) response.get("order")).get("createdAt");
        expectTotal("?username=bob", 1);
        expectTotal("?username=nobody", 0);
        // The creation-time range is half-open.
        expectTotal("?username=bob&startDate=" + createdAt, 1);
        expectTotal("?username=bob&endDate=" + createdAt, 0);
        // A start after the end is rejected outright rather than returning an empty page.
        client.get().uri(ORDERS + "?startDate=2030-01-01T00:00:00Z&endDate=2020-01-01T00:00:00Z")
            .exchange().expectStatus().isBadRequest();
        // Sorting on an unknown property is reported as a bad request.
        client.get().uri(ORDERS + "?sort=bogus,asc").exchange().expectStatus().isBadRequest();
    }

    @Test
    void statsCountEveryStatusIgnoringTheStatusFilter() {
        var customer = customer("carol");
        createOrder(customer);
        var cancelled = createOrder(customer);
        client.put().uri(ORDERS + "/" + cancelled + "/cancel").exchange()
            .expectStatus().isNoContent();
        // statuses=OPEN would narrow a list to one order, but the stats still count both: total 2,
        // open 1, cancelled 1, while the username filter still applies.
        client.get().uri(ORDERS + "/stats?username=carol&statuses=OPEN").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.open").isEqualTo(1)
            .jsonPath("$.cancelled").isEqualTo(1);
    }

    @Test
    void paidThenDeletedOrderLeavesListsAndCounts() {
        var order = createOrder(customer("dave"));
        // One S42 at 120.00 is payable, so marking it paid sets paidAmount to 120.00 and
        // paymentStatus to PAID.
        client.put().uri(ORDERS + "/" + order + "/paid").exchange().expectStatus().isNoContent();
        client.get().uri(ORDERS + "/" + order).exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.order.paymentStatus").isEqualTo("PAID")
            .jsonPath("$.order.paidAmount").isEqualTo(120.00)
            .jsonPath("$.items.length()").isEqualTo(1);
        // After deletion the order must be gone from the detail route, the list and the stats
        // alike.
        client.delete().uri(ORDERS + "/" + order).exchange().expectStatus().isNoContent();
        client.get().uri(ORDERS + "/" + order).exchange().expectStatus().isNotFound();
        expectTotal("?username=dave", 0);
        client.get().uri(ORDERS + "/stats?username=dave").exchange()
            .expectBody().jsonPath("$.total").isEqualTo(0);
    }

    @Test
    void subscriptionLineNeedsAPlanOfASubscriptionProduct() {
        var line = "/apis/ecommerce/admin/subscription-line?planCode=%s&productId=%d";
        client.get().uri(line.formatted("MONTHLY", plan)).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.price").isEqualTo(9.99);
        // An unknown plan code is a bad request, and so is an existing variant code that belongs
        // to a physical rather than a subscription product.
        client.get().uri(line.formatted("NONE", plan)).exchange().expectStatus().isBadRequest();
        client.get().uri(line.formatted("S42", shoe)).exchange().expectStatus().isBadRequest();
    }

    /**
     * The list route answers in Spring's Page shape, hence totalElements rather than total.
     */
    private void expectTotal(String query, int total) {
        client.get().uri(ORDERS + query).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.totalElements").isEqualTo(total);
    }

    /**
     * Creates an order for one S42 shoe and returns its id as read from JSON; it is only used to
     * build URIs.
     */
    private Object createOrder(Long customer) {
        var body = client.post().uri(ORDERS)
            .bodyValue(Map.of("customerId", customer, "items", List.of(
                Map.of("productId", shoe, "variantCode", "S42", "quantity", 1))))
            .exchange()
            .expectBody(Map.class).returnResult().getResponseBody();
        return ((Map<?, ?>) body.get("order")).get("id");
    }

    /**
     * The username query parameter is matched against this userId, as the list and stats tests
     * rely on.
     */
    private Long customer(String username) {
        var customer = new Customer();
        customer.setUserId(username);
        return template.insert(customer).block().getId();
    }

    /**
     * Inserts a product and one variant whose code doubles as the title; building the price from a
     * string keeps an exact value such as 9.99.
     */
    private Long product(Product.ProductType type, String variantCode, String price) {
        var product = new Product();
        product.setTitle(variantCode);
        product.setProductType(type);
        var productId = template.insert(product).block().getId();
        var variant = new ProductVariant();
        variant.setProductId(productId);
        variant.setCode(variantCode);
        variant.setPrice(new BigDecimal(price));
        template.insert(variant).block();
        return productId;
    }
}
