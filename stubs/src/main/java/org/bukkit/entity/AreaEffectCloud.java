/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    int getDuration();
    void setDuration(int duration);
    float getRadius();
    void setRadius(float radius);
    void setRadiusPerTick(float radiusPerTick);
    void setColor(Color color);
    Particle getParticle();
    void setParticle(Particle particle);
    <T> void setParticle(Particle particle, T data);
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
    List<PotionEffect> getCustomEffects();
    ProjectileSource getSource();
    void setSource(ProjectileSource source);
}
