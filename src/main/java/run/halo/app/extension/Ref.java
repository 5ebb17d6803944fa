package run.halo.app.extension;

/**
 * Points at a resource by its group, kind and name.
 */
public record Ref(String group, String kind, String name) {
}
