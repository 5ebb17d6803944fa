/*
 * Reads the product_tag_relations table, which links tags to products and has no entity of its
 * own.
 */
package run.halo.app.ecommerce.service.impl;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductTagSummary;
import run.halo.app.ecommerce.service.ProductTagService;

@Service
@RequiredArgsConstructor
class ProductTagServiceImpl implements ProductTagService {

    private final DatabaseClient databaseClient;

    @Override
    public Mono<Map<Long, List<ProductTagSummary>>> getTagsByProductIds(
        Collection<Long> productIds) {
        // Runs one query for all requested products and groups the joined rows in memory by
        // product id, each list keeping the tag-id order of the SQL. For example, rows (1, 5,
        // sale), (2, 5, sale) and (1, 7, new) give {1: [sale, new], 2: [sale]}. A product with no
        // tag rows gets no key in the map at all, so callers must treat a missing key as an empty
        // list.
        return databaseClient.sql("SELECT r.product_id, t.id, t.name FROM product_tag_relations r"
                + " INNER JOIN product_tags t ON t.id = r.tag_id"
                + " WHERE r.product_id IN (:productIds) ORDER BY t.id")
            .bind("productIds", productIds)
            .map((row, metadata) -> Map.entry(row.get("product_id", Long.class),
                new ProductTagSummary(row.get("id", Long.class), row.get("name", String.class))))
            .all()
            .collect(groupingBy(Map.Entry::getKey, mapping(Map.Entry::getValue, toList())));
    }

    @Override
    public Flux<Long> findProductIdsByTagIds(Collection<Long> tagIds) {
        // DISTINCT makes a product that carries several of the given tags appear once, so the
        // result is the products having any of the tags, not all of them.
        return databaseClient.sql(
                "SELECT DISTINCT product_id FROM product_tag_relations WHERE tag_id IN (:tagIds)")
            .bind("tagIds", tagIds)
            .map((row, metadata) -> row.get("product_id", Long.class))
            .all();
    }
}
