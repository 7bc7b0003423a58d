/*
 * Serves the callback endpoints it inherits under the /dd path as a REST controller. The request
 * handling itself comes from DDCallbackController.
 */
package com.syvono.xintianlong.controller;

import com.syvono.controller.DDCallbackController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dd")
public class DDController extends DDCallbackController {

    private final static Logger log = LoggerFactory.getLogger(DDController.class);

}
