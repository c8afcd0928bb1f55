package view.pooling;

/** View tag keys of the pooling-container extensions, declared in res/values/ids.xml. */
final class ViewTagIds {
    private ViewTagIds() {
    }

    static final class id {
        static final int is_pooling_container_tag = com.xxmddz.mi.R.id.is_pooling_container_tag;
        static final int pooling_container_listener_holder_tag = com.xxmddz.mi.R.id.pooling_container_listener_holder_tag;

        private id() {
        }
    }
}
