/*
 * Starts the Spring Boot application and scans every component under com.syvono, with asynchronous
 * methods and JPA auditing switched on. It also publishes a QueryDSL query factory built on the
 * container's EntityManager.
 */
package com.syvono.xintianlong;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@EnableJpaAuditing
@SpringBootApplication(scanBasePackages = "com.syvono")
public class Boot {
    public static void main(String... args) {
        SpringApplication.run(Boot.class, args);
    }

    /*********************************** QueryDSL Config***********************************/
    @Bean
    public JPAQueryFactory jpaQueryFactory(EntityManager entityManager) {
        return new JPAQueryFactory(entityManager);
    }
}
