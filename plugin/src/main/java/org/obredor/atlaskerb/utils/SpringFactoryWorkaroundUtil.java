package org.obredor.atlaskerb.utils;

import org.springframework.stereotype.Component;

/**
 * Empty component that exists only as a Spring workaround.
 */
@Component
public class SpringFactoryWorkaroundUtil {
}
