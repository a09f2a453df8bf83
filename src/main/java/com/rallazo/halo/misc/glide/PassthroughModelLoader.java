/*
 * A Glide model loader that needs no fetching: its fetcher hands the model object back as the
 * loaded data, cast to the result type. Because Source extends Result, the cast in loadData holds
 * for any model given to the loader. Cleanup and cancel have nothing to release.
 */
package com.rallazo.halo.misc.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

/**
 * Passes the model through unchanged as the loaded resource.
 */
public class PassthroughModelLoader<Result, Source extends Result> implements ModelLoader<Source, Result> {

    @Override
    public DataFetcher<Result> getResourceFetcher(Source model, int width, int height) {
        return new CastingDataFetcher<Source, Result>(model);
    }

    private static class CastingDataFetcher<Source, Result> implements DataFetcher<Result> {

        private final Source model;

        public CastingDataFetcher(Source model) {
            this.model = model;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Result loadData(Priority priority) throws Exception {
            return (Result) model;
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }

        /**
         * Glide uses this id when caching, so two models with the same toString() share an id.
         */
        @Override
        public String getId() {
            return model.toString();
        }

        @Override
        public void cancel() {
            // Do nothing.
        }
    }

}
