/*
 * Lists the ids of every category below the given one by asking the repository for children level
 * after level. The start id is only used as a parent, so it is never emitted, and a category with
 * no children gives an empty Flux.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;

@Service
@RequiredArgsConstructor
class ProductCategoryServiceImpl implements ProductCategoryService {

    private final ProductCategoryRepository productCategoryRepository;

    /**
     * For a tree Apparel → Shoes → Running, the Apparel id yields the Shoes id and then the
     * Running id; the caller gets ids only, not the category rows.
     */
    @Override
    public Flux<Long> getDescendantCategoryIds(Long categoryId) {
        // expand walks the tree breadth-first, asking for the children of every category found.
        return productCategoryRepository.findByParentId(categoryId)
            .expand(category -> productCategoryRepository.findByParentId(category.getId()))
            .map(ProductCategory::getId);
    }
}
