/*
 * Acts as a ktor Resource annotation object built at runtime, with variant choosing the path: 0 is
 * apps/{appId}, 1 is wallets/authenticate, and anything else is analytics_events. Every method
 * switches on the same variant, so a new path needs a case in each of them.
 */
package app.config;

import io.ktor.resources.Resource;

// Runtime instance of the ktor Resource annotation for one of three fixed paths.
public final class ResourceAnnotation implements Resource {
    /**
     * Set at construction; any value other than 0 or 1 behaves like the analytics_events variant.
     */
    public final int variant;

    public ResourceAnnotation(int v) {
        super();
        this.variant = v;
    }
    @Override
    public Class annotationType() {
        // Every variant reports Resource.class, since every instance implements that one
        // annotation type.
        switch (this.variant) {
            case 0:
                return Resource.class;
            case 1:
                return Resource.class;
            default:
                return Resource.class;
        }
    }
    @Override
    public boolean equals(Object other) {
        // Equality looks only at the path, so any Resource with the same path, including a
        // compiled annotation, compares equal.
        switch(this.variant) {
            case 0:
                return other instanceof Resource && "apps/{appId}".equals(((Resource)other).path());
            case 1:
                return other instanceof Resource && "wallets/authenticate".equals(((Resource)other).path());
            default:
                return other instanceof Resource && "analytics_events".equals(((Resource)other).path());
        }
    }
    @Override
    public int hashCode() {
        // A fixed constant per variant rather than a value computed from the path.
        switch(this.variant) {
            case 0:
                return -1410663388;
            case 1:
                return -171902607;
            default:
                return -212340311;
        }
    }
    @Override
    public String path() {
        switch(this.variant) {
            case 0:
                return "apps/{appId}";
            case 1:
                return "wallets/authenticate";
            default:
                return "analytics_events";
        }
    }
    @Override
    public String toString() {
        switch(this.variant) {
            case 0:
                return "@io.ktor.resources.Resource(path=apps/{appId})";
            case 1:
                return "@io.ktor.resources.Resource(path=wallets/authenticate)";
            default:
                return "@io.ktor.resources.Resource(path=analytics_events)";
        }
    }
}
