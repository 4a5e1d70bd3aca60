/*
 * Contract for models that render themselves as a JSONObject, with JSONException allowed to
 * escape.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface IDataModel {
    JSONObject getJson() throws JSONException;
}
