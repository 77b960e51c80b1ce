package icepick;

/** Stand-in for Icepick's custom-type bundler; the app's injectors only name the type. */
public interface Bundler<T> {
}
