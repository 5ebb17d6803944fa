/*
 * Registers the product console endpoints for searching, counting and fetching one product, all
 * delegated to ProductConsoleService. Search and stats share query, which builds a
 * ProductConsoleQuery from request parameters and checks it with the injected Jakarta Validator
 * before any service call.
 */
package run.halo.app.ecommerce.router;

import static org.springframework.web.reactive.function.server.ServerResponse.ok;
import static run.halo.app.infra.QueryParams.pageable;
import static run.halo.app.infra.QueryParams.param;
import static run.halo.app.infra.QueryParams.params;

import jakarta.validation.Validator;

import java.util.function.Function;
import java.util.stream.Collectors;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.service.ProductConsoleService.ProductConsoleQuery;

/**
 * The product console routes.
 */
@Configuration(proxyBeanMethods = false)
public class ProductConsoleRouter {

    private static final String TAG = "ProductConsole";

    /**
     * The Validator comes in as a bean parameter, so query can check each request's filters
     * against the record's constraints.
     */
    @Bean
    RouterFunction<ServerResponse> productConsoleRoutes(ProductConsoleService productService,
                                                        Validator validator) {
        // The single-product route answers 404 when the service completes empty: flatMap then has
        // nothing to map, and switchIfEmpty supplies the response.
        return SpringdocRouteBuilder.route()
            .GET("/apis/ecommerce/console/products",
                request -> productService.query(query(request, validator), pageable(request))
                    .flatMap(ok()::bodyValue),
                builder -> ProductConsoleQuery.buildParameters(
                    builder.operationId("QueryProducts").tag(TAG)))
            .GET("/apis/ecommerce/console/products/stats",
                request -> productService.getStats(query(request, validator))
                    .flatMap(ok()::bodyValue),
                builder -> ProductConsoleQuery.buildParameters(
                    builder.operationId("GetProductStats").tag(TAG), false))
            .GET("/apis/ecommerce/console/products/{id}",
                request -> productService.getById(Long.valueOf(request.pathVariable("id")))
                    .flatMap(ok()::bodyValue)
                    .switchIfEmpty(ServerResponse.notFound().build()),
                builder -> builder.operationId("GetProduct").tag(TAG))
            .build();
    }

    /**
     * Enum filters need exact constant names and ids must parse as Long, or the conversion throws
     * before validation runs.
     */
    private static ProductConsoleQuery query(ServerRequest request, Validator validator) {
        var query = new ProductConsoleQuery(param(request, "keyword", Function.identity()),
            param(request, "categoryId", Long::valueOf),
            params(request, "statuses", Product.ProductStatus::valueOf),
            params(request, "types", Product.ProductType::valueOf),
            params(request, "tagIds", Long::valueOf));
        var violations = validator.validate(query);
        if (!violations.isEmpty()) {
            // All violations go into one 400 message as property path and message pairs joined by
            // semicolons, so properties a and b give a <message>; b <message>. No detail arguments
            // are passed.
            throw new BadRequestException("problemDetail.ecommerce.product.invalidQuery", null,
                violations.stream()
                    .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
                    .collect(Collectors.joining("; ")));
        }
        return query;
    }
}
