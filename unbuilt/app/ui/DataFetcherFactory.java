// Holds the library members of app.ui.DataFetcherFactory moved out of the build (R8-merged library code); its app kinds are app.ui.ResultTarget.
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// imports used only by the Glide loader/fetcher members
import android.content.ContentResolver;
import android.net.Uri;

import fetch.ContentFetcher;
import fetch.ResourceFetcher;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import loader.CatalogCache;
import loader.DnsLookupTask;
import loader.FactoryLoader;
import loader.LoaderRegistry;
import loader.PingCacheEntry;

// constructor DataFetcherFactory(int): kinds 3/4/default default sources
    /**
     * Default sources: kind 3 gets a DnsLookupTask, kind 4 a HashMap, and any other kind an
     * AtomicBoolean set to false.
     */
    public DataFetcherFactory(int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                this.source = new DnsLookupTask(7);
                return;
            case 4:
                this.source = new HashMap<>();
                return;
            default:
                this.source = new AtomicBoolean(false);
                return;
        }
    }

// createLoader / createFetcher (Glide ModelLoaderFactory / ContentFetcher)

    @Override
    public PingCacheEntry createLoader(LoaderRegistry registry) {
        switch (this.kind) {
            case 3:
                // Only kind 3 gets a CatalogCache over its DnsLookupTask; every other kind wraps
                // this factory.
                return new CatalogCache(1, (DnsLookupTask) this.source);
            default:
                return new FactoryLoader(this);
        }
    }

    @Override
    public ResourceFetcher createFetcher(Uri uri) {
        // Casts source to ContentResolver whatever the kind. Calling this on an instance built
        // with any other source throws ClassCastException.
        return new ContentFetcher((ContentResolver) this.source, uri, 0);
    }

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
import loader.DnsAnswer;
import loader.TrafficCounters;
public final class DataFetcherFactory implements ComponentFactory, TrafficCounters, DnsAnswer {
