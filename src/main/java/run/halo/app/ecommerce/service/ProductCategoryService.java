package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;

public interface ProductCategoryService {

    /**
     * Every category below the given one, at any depth; the category itself is not included.
     */
    Flux<Long> getDescendantCategoryIds(Long categoryId);
}
