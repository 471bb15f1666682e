/*
 * One page of approved material read from the review authority; an empty nextCursor ends the
 * selection, and pageDigest identifies the page's approved content.
 */
package soltenix.recorder.review;

import java.util.List;

/** A page of approved material items. */
public record ReviewMaterialPage(List<Item> items, String nextCursor, String pageDigest) {
    public ReviewMaterialPage {
        items = List.copyOf(items);
        nextCursor = nextCursor == null ? "" : nextCursor;
    }

    /** One approved material and its bytes. */
    public record Item(String materialId, ReviewMaterialKind kind, String label, String mediaType, byte[] content) {
    }
}
