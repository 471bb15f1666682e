/*
 * The recipient a dispatch would send approved material to.
 */
package soltenix.recorder.review;

import java.net.URI;

/** Who receives a dispatch, at which endpoint, under which account, payment identity and purpose. */
public record RecipientBinding(String recipient, URI endpoint, String providerId, String accountBinding,
        String paymentIdentity, String purpose) {
}
