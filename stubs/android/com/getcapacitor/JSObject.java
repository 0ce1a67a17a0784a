// Stand-in for Capacitor's JSObject: a JSON object handed to the page.
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {}
