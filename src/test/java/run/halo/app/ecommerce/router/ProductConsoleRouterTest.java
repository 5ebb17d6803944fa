/*
 * Drives the console product routes against an in-memory H2 database seeded once per class. The
 * seed builds a three-level category tree (Apparel, Shoes, Running), three products with different
 * types and statuses, one description, two images, one variant and three tags, one of them unused.
 * The tests then check how search, stats and each filter combine these rows.
 */
package run.halo.app.ecommerce.router;

import static run.halo.app.ecommerce.entity.Product.ProductStatus.ARCHIVED;
import static run.halo.app.ecommerce.entity.Product.ProductStatus.DRAFT;
import static run.halo.app.ecommerce.entity.Product.ProductStatus.PUBLISHED;
import static run.halo.app.ecommerce.entity.Product.ProductType.DIGITAL;
import static run.halo.app.ecommerce.entity.Product.ProductType.PHYSICAL;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductTag;
import run.halo.app.ecommerce.entity.ProductVariant;

@SpringBootTest(properties = "spring.r2dbc.url=r2dbc:h2:mem:///products"
    + "?options=DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProductConsoleRouterTest {

    private static final String PRODUCTS = "/apis/ecommerce/console/products";

    @Autowired
    ApplicationContext context;

    @Autowired
    R2dbcEntityTemplate template;

    WebTestClient client;

    Long rootCategory;
    Long shoe;
    Long unusedTag;

    @BeforeAll
    void seed() {
        client = WebTestClient.bindToApplicationContext(context).build();
        rootCategory = category("Apparel", null);
        var childCategory = category("Shoes", rootCategory);
        // Trail Shoe sits two levels below the root, Laces one level, and Editor has no category
        // at all, which gives the category filter both depths to reach.
        shoe = product("Trail Shoe", PHYSICAL, PUBLISHED, category("Running", childCategory));
        var laces = product("Laces", PHYSICAL, DRAFT, childCategory);
        product("Editor", DIGITAL, ARCHIVED, null);

        var description = new ProductDescription();
        description.setProductId(shoe);
        description.setContent("<p>Grippy</p>");
        template.insert(description).block();
        // Images are inserted out of order, b before a, so the query must sort them by sortOrder
        // rather than by insertion.
        image(shoe, "/b.png", 2);
        image(shoe, "/a.png", 1);
        var variant = new ProductVariant();
        variant.setProductId(shoe);
        variant.setCode("S42");
        variant.setPrice(new BigDecimal("120.00"));
        template.insert(variant).block();

        // sale is shared by Trail Shoe and Laces, new is only on Trail Shoe, and unused is on no
        // product.
        var sale = tag("sale");
        tagProduct(shoe, sale);
        tagProduct(laces, sale);
        tagProduct(shoe, tag("new"));
        unusedTag = tag("unused");
    }

    @Test
    void queryGivesEachProductWithItsDetails() {
        // The keyword arrives with spaces and mixed case, yet matches "Trail Shoe" only; the
        // category name "Shoes" does not count, so the total is 1.
        client.get().uri(PRODUCTS + "?keyword= sHoE ").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.totalElements").isEqualTo(1)
            .jsonPath("$.content[0].product.title").isEqualTo("Trail Shoe")
            .jsonPath("$.content[0].description").isEqualTo("<p>Grippy</p>")
            .jsonPath("$.content[0].images[*].url").isEqualTo(List.of("/a.png", "/b.png"))
            .jsonPath("$.content[0].variants[0].code").isEqualTo("S42")
            .jsonPath("$.content[0].tags.length()").isEqualTo(2);
    }

    @Test
    void statsCountEveryStatusUnderTheOtherFilters() {
        // The status filter is ignored by the stats while the type filter stays: the two physical
        // products give published 1 and draft 1, and the archived Editor is digital, so archived
        // is 0.
        client.get().uri(PRODUCTS + "/stats?types=PHYSICAL&statuses=DRAFT").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.published").isEqualTo(1)
            .jsonPath("$.draft").isEqualTo(1)
            .jsonPath("$.archived").isEqualTo(0);
    }

    @Test
    void getByIdGivesTheProductOr404() {
        client.get().uri(PRODUCTS + "/" + shoe).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.product.title").isEqualTo("Trail Shoe");
        // No product with id 999 is seeded, so the route must answer 404.
        client.get().uri(PRODUCTS + "/999").exchange().expectStatus().isNotFound();
    }

    @Test
    void filtersFollowTheirRules() {
        // A category takes in the products of its descendants.
        expectTotal("?categoryId=" + rootCategory, 2);
        // A tag linked to no product gives an empty result rather than an unfiltered one.
        expectTotal("?tagIds=" + unusedTag, 0);
        // Repeated statuses combine as alternatives: the archived Editor plus the draft Laces make
        // 2.
        expectTotal("?statuses=ARCHIVED&statuses=DRAFT", 2);
        // A 101-character keyword is rejected with 400.
        client.get().uri(PRODUCTS + "?keyword=" + "a".repeat(101)).exchange()
            .expectStatus().isBadRequest();
    }

    private void expectTotal(String query, int total) {
        client.get().uri(PRODUCTS + query).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.totalElements").isEqualTo(total);
    }

    /**
     * A null parent makes the category a root of the tree.
     */
    private Long category(String name, Long parentId) {
        var category = new ProductCategory();
        category.setName(name);
        category.setParentId(parentId);
        return template.insert(category).block().getId();
    }

    private Long product(String title, Product.ProductType type, Product.ProductStatus status,
                         Long categoryId) {
        var product = new Product();
        product.setTitle(title);
        product.setProductType(type);
        product.setStatus(status);
        product.setCategoryId(categoryId);
        return template.insert(product).block().getId();
    }

    private void image(Long productId, String url, int sortOrder) {
        var image = new ProductImage();
        image.setProductId(productId);
        image.setUrl(url);
        image.setSortOrder(sortOrder);
        template.insert(image).block();
    }

    private Long tag(String name) {
        var tag = new ProductTag();
        tag.setName(name);
        return template.insert(tag).block().getId();
    }

    /**
     * The link row is written with plain SQL into product_tag_relations, the table the tag service
     * reads, since it has no entity to insert through the template.
     */
    private void tagProduct(Long productId, Long tagId) {
        template.getDatabaseClient()
            .sql("INSERT INTO product_tag_relations (product_id, tag_id) VALUES (:product, :tag)")
            .bind("product", productId)
            .bind("tag", tagId)
            .then()
            .block();
    }
}
