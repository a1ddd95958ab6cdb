/*
 * Jackson mix-in whose @JsonIgnore leaves the getBodyData property out when registered for a
 * class.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * DataParam的mix-in：忽略bodyData，加密后的bodyString作为body输出
 *
 */
abstract class BodyDataFilter {
	@JsonIgnore
	abstract DataParam.BodyData getBodyData();
}
