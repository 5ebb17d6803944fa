package run.halo.app.ecommerce.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductTagSummary;

public interface ProductTagService {

    /**
     * Each product's tags, by product id; a product without tags has no entry.
     */
    Mono<Map<Long, List<ProductTagSummary>>> getTagsByProductIds(Collection<Long> productIds);

    /**
     * Each product that carries any of the tags, once.
     */
    Flux<Long> findProductIdsByTagIds(Collection<Long> tagIds);
}
