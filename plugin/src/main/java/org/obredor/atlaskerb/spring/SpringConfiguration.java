/*
 * Registers the wrapper package for Spring component scanning in this plugin.
 */
package org.obredor.atlaskerb.spring;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {
        "org.obredor.atlaskerb.wrapper"
})
public class SpringConfiguration {
}
