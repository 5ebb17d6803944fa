/*
 * Declares the console's product lookup: a paged query, statistics and a fetch by id, all filtered
 * through the nested ProductConsoleQuery record. The record carries Bean Validation constraints on
 * its filters. Its buildParameters methods register matching optional query parameters on a
 * springdoc functional operation builder, so the documented API lists the same filters that the
 * record holds.
 */
package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductStatsResponse;

public interface ProductConsoleService {

    Mono<Page<ProductResponse>> query(
        ProductConsoleQuery query,
        Pageable pageable
    );

    Mono<ProductStatsResponse> getStats(ProductConsoleQuery query);

    Mono<ProductResponse> getById(Long id);

    /**
     * Every filter may be null. The keyword is limited to 100 characters, and list elements must
     * not be null. These limits apply only when Bean Validation runs on the record.
     */
    record ProductConsoleQuery(
        @Size(max = 100)
        @Nullable
        String keyword,
        @Nullable
        Long categoryId,
        @Nullable
        List<Product.@NotNull ProductStatus> statuses,
        @Nullable
        List<Product.@NotNull ProductType> types,
        @Nullable
        List<@NotNull Long> tagIds
    ) {
        /**
         * Documents every filter, statuses included, by delegating with withStatuses set to true.
         */
        public static void buildParameters(Builder builder) {
            buildParameters(builder, true);
        }

        /**
         * All parameters are registered as optional query parameters. Passing false leaves out
         * only statuses, for operations that should not expose a status filter.
         */
        public static void buildParameters(Builder builder, boolean withStatuses) {
            builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("The search keyword")
                    .required(false)
                    .implementation(String.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("categoryId")
                    .description("The category id")
                    .required(false)
                    .implementation(Long.class));

            if (withStatuses) {
                builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("statuses")
                    .description("The product statuses")
                    .required(false)
                    .implementationArray(Product.ProductStatus.class));
            }

            // These are registered after the optional statuses entry, so the documented order
            // always follows the record's field order; types and tagIds are arrays so a client can
            // supply several values.
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("types")
                .description("The product types")
                .required(false)
                .implementationArray(Product.ProductType.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("tagIds")
                    .description("The product tag IDs. Products matching any tag are returned.")
                    .required(false)
                    .implementationArray(Long.class));
        }
    }
}
