/*
 * The evidence a generation model reads: the approved recording sequence and screenshots of one
 * review, always through authority.readApproved with the review's ids. The recording is given as a
 * lossy ordered index of actions, each with an actionRef that readAction resolves to the semantic
 * detail, the raw events or one field of that action. Pages are bounded by maxBytes, and each
 * cursor is bound to the selection it was made for.
 */
package soltenix.recorder.ai.http;

import soltenix.recorder.review.ApprovedReview;
import soltenix.recorder.review.EvidenceReviewAuthority;
import soltenix.recorder.review.ReviewMaterialKind;
import soltenix.recorder.review.ReviewMaterialPage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONPointerException;

/** Reads approved recording and screenshot evidence of one review. */
public final class ApprovedRecordingEvidence implements EvidenceSource {
    /**
     * Passed to every readApproved call and used by supportsKind, so selection and reads both stay
     * within these two kinds.
     */
    private static final Set<ReviewMaterialKind> KINDS =
            EnumSet.of(ReviewMaterialKind.RECORDING_SEQUENCE, ReviewMaterialKind.SCREENSHOT);
    /**
     * Page budget in UTF-8 bytes when the caller gives none.
     */
    private static final int DEFAULT_MAX_BYTES = 8192;
    /**
     * Upper bound on authority pages readAction walks while looking for one material.
     */
    private static final int MAX_PAGES = 100;
    /**
     * Input values longer than this are not shown in the index; the entry points to
     * read_recorded_action instead.
     */
    private static final int INPUT_PREVIEW_CHARS = 80;

    private final EvidenceReviewAuthority authority;
    private final ApprovedReview review;

    public ApprovedRecordingEvidence(EvidenceReviewAuthority authority, ApprovedReview review) {
        this.authority = authority;
        this.review = review;
    }

    /** Only recording sequences and screenshots are readable evidence. */
    public static boolean supportsKind(ReviewMaterialKind kind) {
        return KINDS.contains(kind);
    }

    @Override
    public EvidencePage read(List<String> materialIds, String cursor) throws Exception {
        return read(materialIds, cursor, DEFAULT_MAX_BYTES);
    }

    /**
     * Reads one page of the selection within maxBytes, measured as UTF-8 JSON. The cursor holds an
     * offset into the current authority page plus the authority's own cursor. Items are appended
     * until the next would overflow. For example, with maxBytes 8192, 64 reserved bytes and items
     * of 5000 and 4000 bytes, the first fits (5064) and the second would reach 9064, so the page
     * holds one item and its nextCursor keeps offset 1 on the same authority page.
     */
    @Override
    public EvidencePage read(List<String> materialIds, String cursor, int maxBytes) throws Exception {
        List<String> selection = select(materialIds);
        // First 16 hex characters of a SHA-256 over the review id and the ordered selection; a
        // cursor made for another review or another list of ids fails decodeCursor.
        String key = digest(review.reviewId() + "\n" + String.join("\n", selection)).substring(0, 16);
        String[] position = decodeCursor(cursor, key);
        ReviewMaterialPage approved = authority.readApproved(review.reviewId(), review.jobIntentId(), KINDS,
                selection, position[1]);
        // The offset counts items within the authority page named by the cursor; one past that
        // page's size cannot have come from this selection.
        int offset = Integer.parseInt(position[0]);
        if (offset > approved.items().size()) {
            throw new IllegalArgumentException("Evidence cursor is invalid for this selection");
        }
        JSONArray items = new JSONArray();
        List<EvidencePage.Image> images = new ArrayList<>();
        // 64 bytes are reserved for the items wrapper and nextCursor.
        int used = 64;
        int index = offset;
        for (; index < approved.items().size(); index++) {
            ReviewMaterialPage.Item item = approved.items().get(index);
            JSONObject entry = new JSONObject().put("materialId", item.materialId())
                    .put("kind", item.kind().name()).put("label", item.label());
            EvidencePage.Image image = null;
            if (item.kind() == ReviewMaterialKind.SCREENSHOT) {
                image = new EvidencePage.Image(item.materialId(), "data:" + item.mediaType() + ";base64,"
                        + Base64.getEncoder().encodeToString(item.content()), "auto");
                entry.put("imageAttached", true);
            } else {
                entry.put("content", sequenceIndex(item.materialId(), recording(item)));
            }
            // A screenshot is charged for its data URL as well as its entry, since the image
            // travels beside the JSON.
            int size = bytes(entry) + (image == null ? 0 : image.dataUrl().length());
            if (used + size > maxBytes) {
                // The first item must fit on its own; otherwise a page could be empty and repeat
                // the same cursor without end.
                if (items.isEmpty()) {
                    throw new IllegalArgumentException("Evidence page does not fit maxBytes " + maxBytes);
                }
                break;
            }
            used += size;
            items.put(entry);
            if (image != null) images.add(image);
        }
        JSONObject content = new JSONObject().put("items", items);
        // Items left on this authority page resume at index on the same authority cursor;
        // otherwise the next authority page starts at offset 0.
        if (index < approved.items().size()) {
            content.put("nextCursor", encodeCursor(key, index, position[1]));
        } else if (!approved.nextCursor().isEmpty()) {
            content.put("nextCursor", encodeCursor(key, 0, approved.nextCursor()));
        }
        return new EvidencePage(content, approved.pageDigest(), images);
    }

    /**
     * Resolves an actionRef of the form materialId#number from the index and returns one section
     * of that action. For example, "rec-1#3" reads action 3 of material rec-1; lastIndexOf splits
     * at the last '#', and mark > 0 requires a non-empty id.
     */
    @Override
    public EvidencePage readAction(String actionRef, String section, String path, String cursor, int maxBytes)
            throws Exception {
        int mark = actionRef.lastIndexOf('#');
        String materialId = mark > 0 ? actionRef.substring(0, mark) : "";
        int number = mark > 0 ? parseIndex(actionRef.substring(mark + 1)) : -1;
        if (materialId.isEmpty() || number < 0) {
            throw new IllegalArgumentException("actionRef is not in the approved recording index");
        }
        // Only its checks matter here: the id must be approved and of a readable kind, or this
        // throws.
        select(List.of(materialId));
        ReviewMaterialPage page = null;
        ReviewMaterialPage.Item found = null;
        String next = "";
        // Walks authority pages until the material appears, stopping at an empty nextCursor or
        // after MAX_PAGES reads.
        for (int pages = 0; found == null && pages < MAX_PAGES; pages++) {
            page = authority.readApproved(review.reviewId(), review.jobIntentId(), KINDS, List.of(materialId), next);
            found = page.items().stream().filter(item -> item.materialId().equals(materialId)).findFirst().orElse(null);
            next = page.nextCursor();
            if (next.isEmpty()) break;
        }
        // A screenshot id passes select but has no actions, so it is refused here.
        if (found == null || found.kind() != ReviewMaterialKind.RECORDING_SEQUENCE) {
            throw new IllegalArgumentException("EVIDENCE_NO_READABLE_MATERIAL");
        }
        // A number past the end of actions gives null rather than an exception.
        JSONObject action = recording(found).optJSONArray("actions", new JSONArray()).optJSONObject(number);
        if (action == null) {
            throw new IllegalArgumentException("actionRef is not in the approved recording index");
        }
        String chosen = section == null || section.isBlank() ? "semantic" : section;
        JSONObject content = new JSONObject().put("actionRef", actionRef).put("section", chosen);
        // Binds cursors to actionRef, section and path, so a raw.events cursor cannot be replayed
        // against a field.
        String key = digest(actionRef + "\n" + chosen + "\n" + (path == null ? "" : path)).substring(0, 16);
        int offset = Integer.parseInt(decodeCursor(cursor, key)[0]);
        switch (chosen) {
            case "semantic" -> {
                // Copies only these five fields; omittedRawEvents lists distinct raw event types
                // in first-seen order, e.g. click, key, click gives ["click","key"].
                for (String name : List.of("type", "timestamp", "target", "window", "input")) {
                    if (action.has(name)) content.put(name, action.get(name));
                }
                JSONArray omitted = new JSONArray();
                for (Object event : action.optJSONArray("rawEvents", new JSONArray())) {
                    String type = event instanceof JSONObject value ? value.optString("type") : "";
                    if (!type.isEmpty() && !omitted.toList().contains(type)) omitted.put(type);
                }
                content.put("omittedRawEvents", omitted);
            }
            case "raw.events" -> {
                JSONArray events = action.optJSONArray("rawEvents", new JSONArray());
                JSONArray selected = new JSONArray();
                // content holds the selected array itself, so each added event is measured as part
                // of the full page.
                content.put("events", selected).put("total", events.length());
                int index = offset;
                for (; index < events.length(); index++) {
                    selected.put(events.get(index));
                    // An event that overflows (with 64 bytes kept for nextCursor) is taken back,
                    // and index stays on it so the next page starts there.
                    if (bytes(content) + 64 > maxBytes) {
                        selected.remove(selected.length() - 1);
                        break;
                    }
                }
                // No event fits, so a cursor would never advance; refuse instead.
                if (selected.isEmpty() && index < events.length()) {
                    throw new IllegalArgumentException("Recorded action page does not fit maxBytes " + maxBytes);
                }
                if (index < events.length()) content.put("nextCursor", encodeCursor(key, index, ""));
            }
            case "field" -> {
                Object value;
                try {
                    // Only text starting with "/" is tried as a JSON pointer; a missing field
                    // gives null and a malformed pointer is mapped to the same error.
                    value = path == null || !path.startsWith("/") ? null : action.optQuery(path);
                } catch (JSONPointerException invalid) {
                    value = null;
                }
                if (value == null) {
                    throw new IllegalArgumentException("path must be a JSON pointer to a field of the recorded action");
                }
                content.put("path", path);
                if (value instanceof String text) {
                    content.put("totalLength", text.length()).put("offset", offset);
                    int end = text.length();
                    // Shrinks the slice by a quarter until it fits. For example, 1000 characters
                    // at offset 0 try end 1000, then 750, 562, 421; a one-character slice shrinks
                    // to zero.
                    while (end > offset && bytes(content.put("value", text.substring(offset, end))) + 64 > maxBytes) {
                        end = offset + (end - offset) * 3 / 4;
                    }
                    // Nothing of the remaining text fits, so the page would not advance.
                    if (end == offset && offset < text.length()) {
                        throw new IllegalArgumentException("Recorded action field does not fit maxBytes " + maxBytes);
                    }
                    if (end < text.length()) content.put("nextCursor", encodeCursor(key, end, ""));
                } else {
                    // Non-string values are sent whole; the check below refuses one that is too
                    // large.
                    content.put("value", value);
                }
            }
            default -> throw new IllegalArgumentException("section must be semantic, raw.events or field");
        }
        // Covers every section, including semantic and non-string fields, which are not trimmed.
        if (bytes(content) > maxBytes) {
            throw new IllegalArgumentException("Recorded action section does not fit maxBytes " + maxBytes);
        }
        // The digest is that of the authority page the action was found on.
        return new EvidencePage(content, page.pageDigest(), List.of());
    }

    /** Checks the requested ids against the manifest; [] selects every readable approved material. */
    private List<String> select(List<String> materialIds) throws Exception {
        // Maps each approved id to its kind in manifest order; a kind name that is not a
        // ReviewMaterialKind constant makes valueOf throw.
        Map<String, ReviewMaterialKind> approved = new LinkedHashMap<>();
        JSONObject manifest = authority.approvedMaterialManifest(review.reviewId(), review.jobIntentId());
        for (Object value : manifest.getJSONArray("materials")) {
            JSONObject material = (JSONObject) value;
            approved.put(material.getString("materialId"), ReviewMaterialKind.valueOf(material.getString("kind")));
        }
        List<String> selection = new ArrayList<>();
        // An empty or null request takes every readable approved id in manifest order; an explicit
        // request keeps its own order and drops duplicates.
        if (materialIds == null || materialIds.isEmpty()) {
            approved.forEach((id, kind) -> {
                if (supportsKind(kind)) selection.add(id);
            });
        }
        for (String id : materialIds == null ? List.<String>of() : materialIds) {
            // One unapproved or unreadable id fails the whole request.
            if (!approved.containsKey(id)) throw new IllegalArgumentException("EVIDENCE_UNAPPROVED_ID");
            if (!supportsKind(approved.get(id))) throw new IllegalArgumentException("EVIDENCE_NO_READABLE_MATERIAL");
            if (!selection.contains(id)) selection.add(id);
        }
        if (selection.isEmpty()) throw new IllegalArgumentException("EVIDENCE_NO_READABLE_MATERIAL");
        return selection;
    }

    /** The lossy index: one short line per action, with its actionRef and what was left out. */
    private static JSONObject sequenceIndex(String materialId, JSONObject recording) {
        // Each entry shows type, target name (or selector when there is no name), window title and
        // a short input; a redacted input shows its placeholder, and an input over 80 characters
        // or without a value shows the omitted marker.
        JSONArray actions = recording.optJSONArray("actions", new JSONArray());
        JSONArray index = new JSONArray();
        for (int number = 0; number < actions.length(); number++) {
            JSONObject action = actions.optJSONObject(number, new JSONObject());
            JSONObject target = action.optJSONObject("target", new JSONObject());
            JSONObject window = action.optJSONObject("window", new JSONObject());
            JSONObject entry = new JSONObject().put("actionRef", materialId + "#" + number)
                    .put("type", action.optString("type"))
                    .put("target", target.optString("name", target.optString("selector")))
                    .put("window", window.optString("title"));
            JSONObject input = action.optJSONObject("input");
            if (input != null) {
                String value = input.optString("value", null);
                entry.put("input", input.optBoolean("redacted") ? input.optString("placeholder", "[redacted]")
                        : value != null && value.length() <= INPUT_PREVIEW_CHARS ? value : "[omitted: read_recorded_action]");
            }
            // Only the count of raw events goes into the index; readAction returns them.
            int raw = action.optJSONArray("rawEvents", new JSONArray()).length();
            if (raw > 0) entry.put("omittedRawEvents", raw);
            index.put(entry);
        }
        return new JSONObject().put("lossyIndex", true).put("actionCount", actions.length()).put("actions", index);
    }

    private static JSONObject recording(ReviewMaterialPage.Item item) {
        // Recording content is parsed as UTF-8 JSON and refused under any other media type.
        if (!"application/json".equals(item.mediaType())) {
            throw new IllegalStateException("Approved recording sequence must be JSON");
        }
        return new JSONObject(new String(item.content(), StandardCharsets.UTF_8));
    }

    /**
     * URL-safe base64 without padding of key|offset|authorityCursor.
     */
    private static String encodeCursor(String key, int offset, String authorityCursor) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                (key + "|" + offset + "|" + authorityCursor).getBytes(StandardCharsets.UTF_8));
    }

    /** Returns {offset, authority cursor}; a blank cursor starts at the beginning. */
    private static String[] decodeCursor(String cursor, String key) {
        // The split limit of 3 leaves any '|' inside the authority cursor intact; a bad encoding,
        // a wrong key or a bad offset all give one message.
        if (cursor == null || cursor.isBlank()) return new String[] {"0", ""};
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\\|", 3);
            if (parts.length == 3 && parts[0].equals(key) && parseIndex(parts[1]) >= 0) {
                return new String[] {parts[1], parts[2]};
            }
        } catch (IllegalArgumentException invalid) {
            // reported below with the same message as a foreign cursor
        }
        throw new IllegalArgumentException("Evidence cursor is invalid for this selection");
    }

    private static int parseIndex(String value) {
        // At most nine digits keeps the value within int range and rejects signs.
        return value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : -1;
    }

    private static int bytes(JSONObject value) {
        // UTF-8 length of the compact JSON text, the unit of every maxBytes check.
        return value.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    private static String digest(String value) throws Exception {
        // Lowercase hex SHA-256 of 64 characters; callers keep the first 16.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }
}
