/*
 * Extends IDataModel with one accessor that returns a String id.
 */
package event;

import io.selvedex.sdk.domain.model.IDataModel;

public interface IdentifiedModel extends IDataModel {
    String getId();
}
