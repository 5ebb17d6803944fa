/*
 * Registers the console comment endpoints as one functional router bean, and each route hands the
 * request to CommentService and writes its result as the body. Listing and status counts read
 * their filters through commentQuery, so both routes see the same filter set for the same request.
 * Deleting by subject needs kind and name query parameters, which required enforces, while group
 * stays optional.
 */
package run.halo.app.content.comment;

import static org.springframework.web.reactive.function.server.ServerResponse.noContent;
import static org.springframework.web.reactive.function.server.ServerResponse.ok;
import static run.halo.app.infra.QueryParams.pageable;
import static run.halo.app.infra.QueryParams.param;

import java.util.function.Function;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.core.extension.content.Comment;
import run.halo.app.extension.Ref;

/**
 * The console's comment routes.
 */
@Configuration(proxyBeanMethods = false)
public class CommentRouter {

    private static final String TAG = "Comment";

    @Bean
    RouterFunction<ServerResponse> commentRoutes(CommentService commentService) {
        // Each route's builder lambda sets only the springdoc operation id and tag; it has no
        // effect on how a request is handled.
        return SpringdocRouteBuilder.route()
            .GET("/apis/console/comments",
                request -> commentService.listComment(commentQuery(request))
                    .flatMap(ok()::bodyValue),
                builder -> builder.operationId("ListComments").tag(TAG))
            .GET("/apis/console/comments/status-counts",
                request -> commentService.getStatusCounts(commentQuery(request))
                    .flatMap(ok()::bodyValue),
                builder -> builder.operationId("GetCommentStatusCounts").tag(TAG))
            .POST("/apis/console/comments",
                request -> request.bodyToMono(Comment.class)
                    .flatMap(commentService::create)
                    .flatMap(ok()::bodyValue),
                builder -> builder.operationId("CreateComment").tag(TAG))
            .PUT("/apis/console/comments/{name}/content",
                request -> request.bodyToMono(CommentContentRequest.class)
                    .flatMap(content -> commentService.updateContent(
                        request.pathVariable("name"), content))
                    .flatMap(ok()::bodyValue),
                builder -> builder.operationId("UpdateCommentContent").tag(TAG))
            .DELETE("/apis/console/comments",
                request -> commentService.removeBySubject(new Ref(
                        param(request, "group", Function.identity()),
                        required(request, "kind"), required(request, "name")))
                    .then(noContent().build()),
                builder -> builder.operationId("RemoveCommentsBySubject").tag(TAG))
            .build();
    }

    /**
     * Builds the filters from optional query parameters; approved goes through Boolean.valueOf, so
     * only true in any letter case gives true, and any other text, such as yes, gives false.
     */
    private static CommentQuery commentQuery(ServerRequest request) {
        // Page number and size come from the shared pageable parser, and the page number is passed
        // on as the 0-based page.
        var pageable = pageable(request);
        return new CommentQuery(param(request, "keyword", Function.identity()),
            param(request, "approved", Boolean::valueOf),
            param(request, "subjectKind", Function.identity()),
            param(request, "subjectName", Function.identity()),
            pageable.getPageNumber(), pageable.getPageSize());
    }

    /**
     * The subject delete uses this for kind and name: when param yields null, it throws
     * ServerWebInputException, answered with 400, before the service is called.
     */
    private static String required(ServerRequest request, String name) {
        var value = param(request, name, Function.identity());
        if (value == null) {
            throw new ServerWebInputException("Missing query parameter " + name);
        }
        return value;
    }
}
