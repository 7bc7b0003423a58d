/*
 * Wires the second JPA stack, bound to hs.datasource.slave.* properties, with persistence unit
 * "slave" and its own transaction manager for repositories under the dao.slave package. None of
 * these beans is @Primary, so code that needs them must ask by name, for example
 * @Transactional("slaveTransactionManager").
 */
package com.syvono.xintianlong.config;

import com.syvono.repository.entity.slave.JpaMapSlave;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * 从数据源: JT 的 HS 数据库
 */
@Configuration
@EnableJpaRepositories(basePackages = "com.syvono.xintianlong.repository.dao.slave",
        entityManagerFactoryRef = "slaveEntityManagerFactory", transactionManagerRef = "slaveTransactionManager")
public class SlaveDataSourceConfig {

    @Bean
    @ConfigurationProperties("hs.datasource.slave")
    public DataSource slaveDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean slaveEntityManagerFactory(EntityManagerFactoryBuilder builder) {
        // Only the package of JpaMapSlave is scanned, so entities there map to this database and
        // not to the primary one.
        return builder.dataSource(slaveDataSource()).packages(JpaMapSlave.class).persistenceUnit("slave").build();
    }

    @Bean
    public JpaTransactionManager slaveTransactionManager(@Qualifier("slaveEntityManagerFactory") EntityManagerFactory factory) {
        return new JpaTransactionManager(factory);
    }
}
