/*
 * Jackson mix-in whose @JsonIgnore leaves the getBodyString property out when registered.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * DataParam的mix-in：忽略bodyString，bodyData作为body输出
 *
 */
abstract class BodyStringFilter {
	@JsonIgnore
	abstract String getBodyString();
}
