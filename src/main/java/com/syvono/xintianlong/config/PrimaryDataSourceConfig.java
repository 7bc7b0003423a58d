/*
 * Wires the primary JPA stack: a DataSource bound to hs.datasource.primary.* properties, an entity
 * manager factory for persistence unit "primary", and its transaction manager. Repositories under
 * the dao.primary package use these beans. @Primary makes them the ones injected whenever a
 * DataSource, entity manager factory or transaction manager is requested by type alone.
 */
package com.syvono.xintianlong.config;

import com.syvono.base.JpaMap;
import com.syvono.xintianlong.repository.entity.primary.HSApproveRecordPo;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * 主数据源: HJ 的 HS 数据库
 */
@Configuration
@EnableJpaRepositories(basePackages = "com.syvono.xintianlong.repository.dao.primary",
        entityManagerFactoryRef = "primaryEntityManagerFactory", transactionManagerRef = "primaryTransactionManager")
public class PrimaryDataSourceConfig {

    @Primary
    @Bean
    @ConfigurationProperties("hs.datasource.primary")
    public DataSource primaryDataSource() {
        // Connection settings are filled in from the bound properties after build.
        return DataSourceBuilder.create().build();
    }

    @Primary
    @Bean
    public LocalContainerEntityManagerFactoryBean primaryEntityManagerFactory(EntityManagerFactoryBuilder builder) {
        // packages(Class...) scans each class's whole package, so every entity in com.syvono.base
        // and in entity.primary maps here. Calling primaryDataSource() inside this @Configuration
        // class returns the same singleton bean, not a new pool.
        return builder.dataSource(primaryDataSource()).packages(JpaMap.class, HSApproveRecordPo.class).persistenceUnit("primary").build();
    }

    @Primary
    @Bean
    public JpaTransactionManager primaryTransactionManager(@Qualifier("primaryEntityManagerFactory") EntityManagerFactory factory) {
        return new JpaTransactionManager(factory);
    }
}
