/*
 * Turns on @Async for the mail and notice listeners. It stands apart from ProgramacionConfig so
 * that switching the scheduled tasks off does not make those listeners run on the request thread.
 */
package com.welvitia.common.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/** Activa los métodos {@code @Async}. */
@Configuration
@EnableAsync
public class AsincronoConfig {}
