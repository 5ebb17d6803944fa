/*
 * Serves the console's paged product list, single-product lookup and per-status counts. One filter
 * step turns the keyword, type, status, category and tag inputs into two forms: entity-template
 * criteria used by the paged query, and SQL WHERE fragments with named parameters used by the
 * hand-written counting query. Category and tag filters first need asynchronous id lookups, and
 * these finish before the filter is handed on. Products are then enriched in batches:
 * descriptions, images, variants and tags for all ids on a page are fetched at once and joined in
 * memory.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductStatsResponse;
import run.halo.app.ecommerce.model.ProductTagSummary;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.service.ProductTagService;

@Service
@RequiredArgsConstructor
class ProductConsoleServiceImpl implements ProductConsoleService {

    private final R2dbcEntityTemplate entityTemplate;
    private final ProductRepository productRepository;
    private final ProductDescriptionRepository productDescriptionRepository;
    private final ProductImageRepository productImageRepository;
    private final ProductVariantRepository productVariantRepository;
    private final ProductCategoryService productCategoryService;
    private final ProductTagService productTagService;

    @Override
    public Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable) {
        // Selects one page of rows with the pageable applied, enriches them, and only then builds
        // the Page. getPage may skip the count query when the page alone shows the total, for
        // example a first page shorter than the page size.
        return buildQuery(query)
            .flatMap(q -> entityTemplate.select(q.with(pageable), Product.class)
                .collectList()
                .flatMapMany(this::toResponses)
                .collectList()
                .flatMap(products -> {
                    // Counts with the unpaged query, so the total covers every match and not just
                    // this page.
                    return ReactivePageableExecutionUtils.getPage(products, pageable,
                        entityTemplate.count(q, Product.class));
                })
            );
    }

    @Override
    public Mono<ProductStatsResponse> getStats(ProductConsoleQuery query) {
        // Stats cover every status, so the status filter is left out
        var statsQuery = new ProductConsoleQuery(query.keyword(), query.categoryId(), null, query.types(),
            query.tagIds());
        return resolveFilter(statsQuery)
            .flatMap(filter -> {
                // The status literals come from enum constants. User-supplied values reach the SQL
                // only through the named parameters bound below.
                String sql =
                    "SELECT COUNT(*) AS total, "
                        + "COUNT(CASE WHEN p.status = '"
                        + Product.ProductStatus.PUBLISHED.name()
                        + "' THEN 1 END) AS published_count, "
                        + "COUNT(CASE WHEN p.status = '"
                        + Product.ProductStatus.DRAFT.name()
                        + "' THEN 1 END) AS draft_count, "
                        + "COUNT(CASE WHEN p.status = '"
                        + Product.ProductStatus.ARCHIVED.name()
                        + "' THEN 1 END) AS archived_count "
                        + "FROM products p";
                // With no conditions, the counts cover the whole products table.
                if (!filter.conditions.isEmpty()) {
                    sql += " WHERE " + String.join(" AND ", filter.conditions);
                }
                var spec = entityTemplate.getDatabaseClient()
                    .sql(sql);
                // Keys here are the same names as the placeholders written into the conditions,
                // for example keyword or productType0.
                for (var parameter : filter.parameters.entrySet()) {
                    spec = spec.bind(parameter.getKey(), parameter.getValue());
                }
                // COUNT values go through longValue, so any Number type the driver returns becomes
                // a long, and a null becomes 0.
                return spec.map((row, metadata) -> ProductStatsResponse.builder()
                        .total(longValue(row.get("total")))
                        .published(longValue(row.get("published_count")))
                        .draft(longValue(row.get("draft_count")))
                        .archived(longValue(row.get("archived_count")))
                        .build())
                    .one();
            });
    }

    @Override
    public Mono<ProductResponse> getById(Long id) {
        return productRepository.findById(id)
            .flatMap(this::toResponse);
    }

    /**
     * single() errors if nothing is emitted. A one-element list always yields exactly one response
     * here, because toResponses maps every input product.
     */
    private Mono<ProductResponse> toResponse(Product product) {
        return toResponses(List.of(product)).single();
    }

    /**
     * Output order follows the input list. Each related table is queried once for all ids instead
     * of once per product.
     */
    private Flux<ProductResponse> toResponses(List<Product> products) {
        // Returning early avoids four lookups with an empty id list.
        if (products.isEmpty()) {
            return Flux.empty();
        }
        var productIds = products.stream()
            .map(Product::getId)
            .toList();

        // If a product has several descriptions, collectMap keeps the last one emitted.
        Mono<Map<Long, ProductDescription>> descriptionMapMono =
            productDescriptionRepository.findByProductIdIn(productIds)
                .collectMap(ProductDescription::getProductId);
        // Images arrive sorted by sortOrder, and each product's list keeps that emission order.
        // List.copyOf then makes every list unmodifiable.
        Mono<Map<Long, List<ProductImage>>> imageMapMono =
            productImageRepository.findByProductIdInOrderBySortOrderAsc(productIds)
                .collectMultimap(ProductImage::getProductId)
                .map(multimap -> multimap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> List.copyOf(entry.getValue()))));
        // groupingBy keeps the repository's emission order inside each product's variant list.
        Mono<Map<Long, List<ProductVariant>>> variantMapMono =
            productVariantRepository.findByProductIdIn(productIds)
                .collectList()
                .map(variants -> variants.stream()
                    .collect(Collectors.groupingBy(ProductVariant::getProductId)))
                .map(grouped -> grouped.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> List.copyOf(entry.getValue()))));
        Mono<Map<Long, List<ProductTagSummary>>> tagMapMono =
            productTagService.getTagsByProductIds(productIds);

        // zip waits for all four maps. An error in any one of them fails the whole batch.
        return Mono.zip(descriptionMapMono, imageMapMono, variantMapMono, tagMapMono)
            .flatMapMany(tuple -> {
                var descriptionMap = tuple.getT1();
                var imageMap = tuple.getT2();
                var variantMap = tuple.getT3();
                var tagMap = tuple.getT4();
                // A product without a description passes null. Missing images, variants or tags
                // become empty lists.
                return Flux.fromIterable(products)
                    .map(product -> ProductResponse.mapProduct(product,
                        descriptionMap.get(product.getId()),
                        imageMap.getOrDefault(product.getId(), List.of()),
                        variantMap.getOrDefault(product.getId(), List.of()),
                        tagMap.getOrDefault(product.getId(), List.of())));
            });
    }

    /**
     * Criteria.from joins the collected criteria with AND. When no filter applies, the list is
     * empty and the query matches every product.
     */
    private Mono<Query> buildQuery(ProductConsoleQuery query) {
        return resolveFilter(query)
            .map(filter -> Query.query(Criteria.from(filter.criteria)));
    }

    /**
     * The filter object is filled in place, partly inside the reactive callbacks below. It is
     * emitted only after those callbacks have run.
     */
    private Mono<ProductFilter> resolveFilter(ProductConsoleQuery query) {
        var filter = new ProductFilter();
        if (StringUtils.hasText(query.keyword())) {
            // Example: " shoe " is trimmed to "shoe", and both forms then match titles or
            // descriptions containing "%shoe%".
            String keyword = query.keyword().trim();
            filter.criteria.add(Criteria.empty()
                .and(Criteria.where("title").like("%" + keyword + "%").ignoreCase(true)
                    .or(Criteria.where("description").like("%" + keyword + "%").ignoreCase(true))));
            // Lowercasing both sides makes the SQL form as case-insensitive as ignoreCase(true) in
            // the criteria form.
            filter.conditions.add("(LOWER(p.title) LIKE LOWER(:keyword) OR LOWER(p.description) LIKE LOWER(:keyword))");
            filter.parameters.put("keyword", "%" + keyword + "%");
        }

        if (!CollectionUtils.isEmpty(query.types())) {
            filter.criteria.add(Criteria.where("productType").in(query.types()));
            // Example: types [A, B] add the condition "p.product_type IN (:productType0,
            // :productType1)" with those two names bound to "A" and "B". The criteria form keeps
            // the enums themselves.
            filter.addIn("p.product_type", "productType", names(query.types()));
        }
        if (!CollectionUtils.isEmpty(query.statuses())) {
            filter.criteria.add(Criteria.where("status").in(query.statuses()));
            filter.addIn("p.status", "productStatus", names(query.statuses()));
        }

        Mono<Void> categoryCriteriaMono = Mono.empty();
        if (query.categoryId() != null) {
            // The chosen category is appended to its descendants, so products filed directly under
            // it also match. distinct drops it if the lookup already returned it.
            categoryCriteriaMono = productCategoryService.getDescendantCategoryIds(query.categoryId())
                .concatWithValues(query.categoryId())
                .distinct()
                .collectList()
                .doOnNext(categoryIds -> {
                    filter.criteria.add(Criteria.where("categoryId").in(categoryIds));
                    filter.addIn("p.category_id", "categoryId", categoryIds);
                })
                .then();
        }

        Mono<Void> tagCriteriaMono = Mono.empty();
        if (!CollectionUtils.isEmpty(query.tagIds())) {
            tagCriteriaMono = productTagService.findProductIdsByTagIds(query.tagIds())
                .collectList()
                .doOnNext(productIds -> {
                    if (productIds.isEmpty()) {
                        // No product carries the tags: match an id that cannot exist
                        filter.criteria.add(Criteria.where("id").is(-1L));
                        filter.addIn("p.id", "productId", List.of(-1L));
                    } else {
                        filter.criteria.add(Criteria.where("id").in(productIds));
                        filter.addIn("p.id", "productId", productIds);
                    }
                })
                .then();
        }

        // The category step and the tag step run one after the other, never at the same time, so
        // the filter's lists are never changed concurrently.
        return categoryCriteriaMono.then(tagCriteriaMono)
            .thenReturn(filter);
    }

    /**
     * Anything that is not a Number, including null, is treated as 0.
     */
    private static long longValue(@Nullable Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * Enums become their constant names, because the SQL parameters bind strings.
     */
    private static List<String> names(Collection<? extends Enum<?>> values) {
        return values.stream()
            .map(Enum::name)
            .toList();
    }

    /**
     * Holds the same filter both as criteria for entity queries and as SQL conditions with bound parameters.
     */
    private static final class ProductFilter {

        /**
         * Criteria for the entity-template query.
         */
        private final List<Criteria> criteria = new ArrayList<>();
        /**
         * SQL fragments that are later joined with AND.
         */
        private final List<String> conditions = new ArrayList<>();
        /**
         * LinkedHashMap keeps parameters in the order they were added, which is also the order
         * they are bound.
         */
        private final Map<String, Object> parameters = new LinkedHashMap<>();

        /**
         * Parameter names are the prefix plus a running index, so prefixes must differ between
         * calls on one filter to avoid overwriting values. Every caller passes a non-empty
         * collection, so the IN list is never empty.
         */
        private void addIn(String column, String parameterPrefix, Collection<?> values) {
            var placeholders = new ArrayList<String>();
            int index = 0;
            for (var value : values) {
                String name = parameterPrefix + index++;
                placeholders.add(":" + name);
                parameters.put(name, value);
            }
            conditions.add(column + " IN (" + String.join(", ", placeholders) + ")");
        }
    }
}
